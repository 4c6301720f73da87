/*
 * Obtains a session pair from the Aruba SMS REST token endpoint using HTTP Basic credentials,
 * stores its two parts in fields, and then sends SMS messages by posting a JSON payload that
 * carries those parts as request headers. requestToken must succeed before sendSms, since sendSms
 * reads the fields that only the setters fill. Failures in requestToken are printed and leave the
 * fields unchanged. Failures in sendSms are folded into the returned JSON as a responseCode.
 */
package app.sms;

import android.util.Base64;

import app.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 *Classe per l'invio di SMS attraverso il provider Aruba
 */
public class ArubaSmsClient {

    /**
     * Holds the second semicolon-separated part of the token response, which sendSms sends as the
     * Access_token header.
     */
    private String userKey;
    private String accessToken;

    /**
     * Returns the userKey field, which is the second part of the token response.
     */
    public String getAccessToken() {
        return userKey;
    }

    /**
     * Returns the accessToken field, which is the first part of the token response.
     */
    public String getUserKey() {
        return accessToken;
    }

    /**
     * Metodo per richiedere un token ad Aruba, prima di poter effettuare un invio sms
     * @param user inserire il vostro user
     * @param password inserire la vostra password
     */
    public void requestToken(String user, String password) {

        try {

            URL url = new URL("https://smspanel.aruba.it/API/v1.0/REST/token");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // Credentials are joined as user:password and Base64-encoded without line breaks, as
            // the Basic scheme expects.
            String autenticazione = user.concat(":").concat(password);
            String encoded = Base64.encodeToString(autenticazione.getBytes("UTF-8"), Base64.NO_WRAP);

            conn.setRequestProperty("Authorization", "Basic " + encoded);
            conn.setRequestMethod("GET");

            // For any status other than 200, the error body is read and included in the thrown
            // exception, which the outer catch prints.
            if (conn.getResponseCode() != 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader((conn.getErrorStream()), "UTF-8"));

                String output = "";
                String line;
                while ((line = br.readLine()) != null) {
                    output = output + line;
                }

                throw new RuntimeException("Failed : HTTP error code : "
                        + conn.getResponseCode() + " " + output);
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(
                    (conn.getInputStream())));

            String output = "";
            String line;

            while ((line = br.readLine()) != null) {
                output = output + line;
            }

            // The body is split on semicolons, so "abc;xyz" gives "abc" and "xyz". A body with no
            // semicolon makes split[1] throw, and both fields stay as they were.
            String[] split = output.split(";");

            String access_token = split[0];
            String user_key = split[1];

            // The first part goes through setUserKey into the accessToken field, and the second
            // goes through setAccessToken into the userKey field.
            setUserKey(access_token);
            setAccessToken(user_key);

            conn.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param mittente mittente del sms
     * @param destinatari almeno un destinatario
     * @param messaggio testo del sms
     * @return la risposta JSON del provider, con "responseCode" 0 se contiene "result" : "OK", 1 altrimenti, 2 in caso di errore
     */
    public JSONObject sendSms(String mittente, String[] destinatari, String messaggio) {

        JSONObject jsonObject = new JSONObject();

        try {
            // This check runs before any network call, so an empty recipient list or a blank
            // message yields responseCode 2 with this text as the description.
            if (destinatari == null || destinatari.length == 0 || StringUtils.isBlank(messaggio)) {
                throw new Exception("Recipients and message, mandatory for Aruba SMS Send");
            }

            URL url = new URL("https://smspanel.aruba.it/API/v1.0/REST/sms");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // The accessToken field, the first token part, is sent as user_key, and the userKey
            // field is sent as Access_token.
            conn.setRequestProperty("user_key", accessToken);
            conn.setRequestProperty("Access_token", userKey);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-type", "application/json");
            conn.setDoOutput(true);

            // values are JSON-quoted so they cannot break out of their fields
            String payload =
                    "{" +
                            "    \"message_type\": \"N\", " +
                            "    \"message\": " + JSONObject.quote(messaggio + " ") + ", " +
                            "    \"recipient\": [";
            // Recipients are joined with commas and no trailing separator, so {"a","b"} becomes
            // "a","b".
            for (int i = 0; i < destinatari.length; i++) {
                payload += (i > 0 ? "," : "") + JSONObject.quote(destinatari[i]);
            }

            payload +=
                    "    ], " +
                            "    \"sender\": " + JSONObject.quote(mittente) + " " +
                            "}";

            OutputStream os = conn.getOutputStream();
            os.write(payload.getBytes());
            os.flush();

            String output = "";

            // Only 201 counts as a successful send. Any other status ends up as responseCode 2
            // carrying the provider's error body.
            if (conn.getResponseCode() != 201) {

                BufferedReader br = new BufferedReader(new InputStreamReader((conn.getErrorStream()), "UTF-8"));


                String line;
                while ((line = br.readLine()) != null) {
                    output = output + line;
                }

                throw new RuntimeException("Failed : HTTP error code : "
                        + conn.getResponseCode() + " " + output);
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(
                    (conn.getInputStream())));

            output = "";
            String line;
            while ((line = br.readLine()) != null) {
                output = output + line;
            }

            // The provider's reply becomes the returned object, and the response code fields are
            // added to it.
            jsonObject = new JSONObject(output);
            conn.disconnect();

            // Any parsed reply without result equal to OK gets responseCode 1 and no description.
            if (jsonObject.has("result") && jsonObject.getString("result").equals("OK")) {
                jsonObject.put("responseCode", 0);
                jsonObject.put("responseDescription", "OK");
            } else {
                jsonObject.put("responseCode", 1);
            }


        } catch (Exception e) {
            // If the failure happens after parsing, the provider's object receives these fields.
            // Otherwise the initially empty object receives them.
            try {
                jsonObject.put("responseCode", 2);
                jsonObject.put("responseDescription", e.getMessage());
            } catch (Throwable ignored) {
            }

        } catch (Throwable ignored) {
        }

        return jsonObject;
    }

    /**
     * Stores its argument in userKey, not in accessToken.
     */
    public void setAccessToken(String user_key) {
        userKey = user_key;
    }

    public void setUserKey(String access_token) {
        accessToken = access_token;
    }

}
