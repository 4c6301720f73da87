/*
 * Picker screen that scans for Bluetooth LE devices for ten seconds at a time, lists each one as
 * its name and address on two lines, and returns the tapped entry to the caller. With API 21 or
 * later and a scanFilters extra, scanning goes through BluetoothLeScanner and scanCallback.
 * Otherwise it uses the legacy startLeScan with leScanCallback, the only path that applies the
 * scanNameFilter extra. The result intent carries deviceName and deviceAddress with RESULT_OK;
 * leaving any other way returns RESULT_CANCELED. If Bluetooth is off, the system enable request
 * runs first under request code 3.
 */
package it.aldea.android.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.aldea.verticalman.R;

import app.util.StringUtils;

import java.util.ArrayList;

public class DeviceBleListActivity extends LicensedActivity {
  private BluetoothAdapter bluetoothAdapter;
  private Button scanButton;
  private Handler handler;
  /**
   * True while a scan started by setScanning runs; the timed stop and the item click clear it.
   */
  private boolean scanning;
  private TextView statusText;
  private TextView infoText;
  private ListView deviceList;
  private ListView pairedList;
  private ArrayAdapter deviceAdapter;
  private ArrayAdapter pairedAdapter;
  private String nameFilter;
  /**
   * Null unless the starting intent passes scanFilters; it decides which scan API setScanning
   * uses.
   */
  private ArrayList scanFilters = null;
  /**
   * Results are posted to the UI thread with runOnUiThread, because ArrayAdapter changes must
   * happen there.
   */
  private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
      DeviceBleListActivity.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          String deviceName = device.getName();
          if (StringUtils.isBlank(deviceName)) {
            deviceName = "Unknow";
          }
          // The list text is the name, a newline, then the MAC address; the click handler relies
          // on the address being the last 17 characters.
          String address = deviceName + "\n" + device.getAddress();
          boolean add2list = false;
          // A blank filter accepts every device. Otherwise the name must contain the filter as a
          // case-sensitive substring, and a nameless device is tested as Unknow.
          if (StringUtils.isBlank(nameFilter)) {
            add2list = true;
          } else if ((!StringUtils.isBlank(nameFilter)) && (deviceName.contains(nameFilter))) {
            add2list = true;
          }
          if (add2list) {
            // Entries are deduplicated by their full text, since a device can be reported many
            // times during one scan.
            boolean textAlreadyInAdapter = false;
            for (int i = 0; i < deviceAdapter.getCount(); i++) {
              if (((String) deviceAdapter.getItem(i)).equals(address)) {
                textAlreadyInAdapter = true;
              }
            }
            if (!textAlreadyInAdapter) {
              deviceAdapter.add(address);
              deviceAdapter.notifyDataSetChanged();
            }
          }
        }
      });
    }
  };
  /**
   * No name filter is applied on this path; duplicates are skipped by the same full-text
   * comparison.
   */
  private ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      super.onScanResult(callbackType, result);
      String text = result.getDevice().getName() + "\n" + result.getDevice().getAddress();
      int found = 0;
      int i = 0;
      while (i < deviceAdapter.getCount()) {
        if (((String) deviceAdapter.getItem(i)).equals(text)) {
          found = 1;
        }
        i++;
      }
      if (found == 0) {
        deviceAdapter.add(text);
      }
    }
  };
  private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
      final String info = ((TextView) view).getText().toString();
      // A MAC address in AA:BB:CC:DD:EE:FF form is 17 characters and ends every device entry.
      final String address = info.substring(info.length() - 17);
      // skip the placeholder shown when no device was found
      if (info.equals(getResources().getText(R.string.ble_no_devices).toString())) {
        return;
      }
      final Intent intent = new Intent();
      // deviceName receives the whole entry text, address included.
      intent.putExtra("deviceName", info);
      intent.putExtra("deviceAddress", address);
      // Only the legacy scan is stopped here; onPause, which runs as the activity finishes, stops
      // both kinds through setScanning(false).
      if (scanning) {
        bluetoothAdapter.stopLeScan(leScanCallback);
        scanning = false;
      }
      // -1 is RESULT_OK.
      setResult(-1, intent);
      finish();
    }
  };

  public DeviceBleListActivity() {
    super("DeviceBleListActivity");
  }

  private void bindViews() {
    statusText = ((TextView) findViewById(R.id.ble_status_text));
    infoText = ((TextView) findViewById(R.id.ble_info_text));
    deviceList = ((ListView) findViewById(R.id.ble_device_list));
    pairedList = ((ListView) findViewById(R.id.ble_paired_list));
    scanButton = ((Button) findViewById(R.id.ble_scan_button));
  }

  private void setListeners() {
    deviceList.setOnItemClickListener(itemClickListener);
    pairedList.setOnItemClickListener(itemClickListener);
    scanButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        setScanning(true);
      }
    });
  }

  private void setupAdapters() {
    deviceAdapter = new ArrayAdapter(this, R.layout.ble_device_item);
    pairedAdapter = new ArrayAdapter(this, R.layout.ble_device_item);
    deviceList.setAdapter(deviceAdapter);
    pairedList.setAdapter(pairedAdapter);
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  }

  /**
   * Starting clears the list and posts a stop ten seconds later, which shows the no-devices
   * placeholder if nothing was found. Stopping right away only resets the button text and flag and
   * stops the scans; a stop that was already posted still runs when its delay ends.
   */
  private void setScanning(boolean enable) {
    if (enable) {
      this.scanButton.setText(R.string.ble_scanning);
      this.deviceAdapter.clear();
      this.deviceAdapter.notifyDataSetChanged();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          scanning = false;
          bluetoothAdapter.stopLeScan(leScanCallback);
          if (Build.VERSION.SDK_INT >= 21 && scanFilters != null)
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
          if (deviceAdapter.getCount() == 0) {
            deviceAdapter.add(getResources().getText(R.string.ble_no_devices).toString());
          }
          scanButton.setText(getString(R.string.ble_scan));
        }
      }, 10000);
      scanning = true;
      if (Build.VERSION.SDK_INT >= 21 && scanFilters != null) {
        // Scan mode 2 is SCAN_MODE_LOW_LATENCY.
        bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, new ScanSettings.Builder().setScanMode(2).build(), scanCallback);
      } else {
        bluetoothAdapter.startLeScan(leScanCallback);
      }
    } else {
      scanButton.setText(getString(R.string.ble_scan));
      scanning = false;
      bluetoothAdapter.stopLeScan(leScanCallback);
      if (Build.VERSION.SDK_INT >= 21 && scanFilters != null)
        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 3 is the code of the enable-Bluetooth request made in onCreate. On RESULT_OK the adapters
    // are rebuilt, but no scan starts until the scan button is pressed.
    if (requestCode == 3) {
      if (resultCode == -1) {
        setupAdapters();
      } else {
        Toast.makeText(this, R.string.bt_not_enabled, Toast.LENGTH_SHORT).show();
        finish();
      }
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      // Feature 5 is FEATURE_INDETERMINATE_PROGRESS, which must be requested before
      // setContentView.
      requestWindowFeature(5);
      setContentView(R.layout.activity_device_ble_list);
      // RESULT_CANCELED (0) remains the result unless an item is tapped.
      setResult(0);
      // Extras are read before any scan starts, since setScanning chooses its API from
      // scanFilters.
      Bundle bundle = getIntent().getExtras();
      if (bundle != null) {
        if (bundle.containsKey("scanFilters")) {
          scanFilters = ((ArrayList) getIntent().getSerializableExtra("scanFilters"));
        }
        if (bundle.containsKey("scanNameFilter")) {
          nameFilter = getIntent().getStringExtra("scanNameFilter");
        }
      }
      // The handler must exist before setScanning posts its timed stop.
      handler = new Handler();
      bindViews();
      setListeners();
      setupAdapters();
      // getDefaultAdapter returns null on devices without Bluetooth.
      if (bluetoothAdapter == null) {
        Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        finish();
        return;
      }
      if (!bluetoothAdapter.isEnabled()) {
        startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 3);
      } else {
        // The LE feature check runs only when Bluetooth is already on.
        if (!getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
          Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
          finish();
          return;
        }
        setScanning(true);
      }
    } catch (Exception e) {
      logger.error(e);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stops any scan when the screen leaves the foreground, so a scan does not go on after the
    // screen is left.
    if (bluetoothAdapter != null) setScanning(false);
  }
}
