package com.daldedor.bletoolbox.scanner;

public final class R {

    public static final class drawable {

        public static final int ic_rssi_level = 0x7f0800dc;

        private drawable() {
        }
    }

    public static final class id {

        public static final int ble_device = 0x7f090067;
        public static final int ble_mac_address = 0x7f090068;
        public static final int ble_rssi_png = 0x7f090069;
        public static final int ble_rssi_value = 0x7f09006a;
        public static final int blescan_control = 0x7f09006b;
        public static final int blescan_devices = 0x7f09006c;
        public static final int blescan_entry_layout = 0x7f09006d;
        public static final int button_ok = 0x7f090088;
        public static final int instructions_text = 0x7f090127;
        public static final int invalid_mac_address_text = 0x7f090128;
        public static final int mac_address_string = 0x7f090182;
        public static final int title_text = 0x7f090283;

        private id() {
        }
    }

    public static final class layout {

        public static final int blescan_device_list = 0x7f0c0030;
        public static final int blescan_entry = 0x7f0c0031;
        public static final int mac_address_entry = 0x7f0c004f;

        private layout() {
        }
    }

    public static final class mipmap {

        public static final int ic_action_network_cell = 0x7f0f0000;
        public static final int ic_action_network_cell_1 = 0x7f0f0001;
        public static final int ic_action_network_cell_2 = 0x7f0f0002;
        public static final int ic_action_network_cell_3 = 0x7f0f0003;
        public static final int ic_action_network_cell_4 = 0x7f0f0004;

        private mipmap() {
        }
    }

    public static final class string {

        public static final int app_name = 0x7f1300a4;
        public static final int ble_scan = 0x7f1300ba;
        public static final int ble_scan_cancel = 0x7f1300bb;
        public static final int dialog_title_error = 0x7f130113;
        public static final int error_invalid_mac_address = 0x7f130125;
        public static final int error_location_access = 0x7f130126;
        public static final int error_no_bluetooth_adapter = 0x7f130128;
        public static final int error_scanner_listener = 0x7f13012a;
        public static final int instruction_enter_mac_address = 0x7f13016f;
        public static final int label_unknown_device = 0x7f130175;
        public static final int title_mac_address = 0x7f1302ac;
        public static final int title_request_permission = 0x7f1302b0;
        public static final int title_scanned_devices = 0x7f1302b1;

        private string() {
        }
    }


    private R() {
    }
}
