/*
 * Decodes a two-character alarm code for one gas into eight alarm flags; hasAlarm reports whether
 * any of them is set.
 */
package app.monitor;

public class GasStatus {

    private boolean alarm1;
    private boolean alarm2;
    private boolean alarm3;
    private boolean stelAlarm;
    private boolean twaAlarm;
    private boolean minAlarm;
    private boolean comulativeAlarm;
    private boolean overAlarm;

    public GasStatus() {
    }

    public boolean hasAlarm() {
        return (this.alarm1 | this.alarm2 | this.alarm3 | this.stelAlarm | this.twaAlarm | this.minAlarm | this.comulativeAlarm | this.overAlarm);
    }
    @Override
    public String toString() {
        return "GasStatus{" +
            "alarm1=" + alarm1 +
            ", alarm2=" + alarm2 +
            ", alarm3=" + alarm3 +
            ", stelAlarm=" + stelAlarm +
            ", twaAlarm=" + twaAlarm +
            ", minAlarm=" + minAlarm +
            ", comulativeAlarm=" + comulativeAlarm +
            ", overAlarm=" + overAlarm +
            '}';
    }

    /**
     * Characters 0 and 1 each match at most one flag. Text shorter than two characters throws
     * StringIndexOutOfBoundsException.
     */
    public GasStatus(String text) {
        this.alarm1 = (text.charAt(1) == '1');
        this.alarm2 = (text.charAt(1) == '2');
        this.alarm3 = (text.charAt(1) == '4');
        this.stelAlarm = (text.charAt(1) == '8');
        this.twaAlarm = (text.charAt(0) == '1');
        this.minAlarm = (text.charAt(0) == '2');
        this.comulativeAlarm = (text.charAt(0) == '4');
        this.overAlarm = (text.charAt(0) == '5');
        // Any other code except "00" counts as alarm1, so an unlisted code still raises an alarm;
        // for example, "30" matches no flag and becomes alarm1.
        if (!hasAlarm() && !text.equals("00")) {
            this.alarm1 = true;
        }
    }
}
