package com.obnevo.simplus.box;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Test-side part of the box stand-in: its BLE advert, put on the air through Robolectric's
 * Bluetooth LE shadows (Bluetooth on, the advert waiting for the next scan). The advert carries
 * the box's service UUID, its name and SimBox.advert() as manufacturer data 0x00FF.
 */
public class BoxAdvert {

    public static void advertise(Context context, SimBox box, int rssi) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        UUID uuid = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
        ByteBuffer service = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        service.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        byte[] maker = new byte[16];
        maker[0] = (byte) 0xFF;
        System.arraycopy(box.advert(), 0, maker, 2, 14);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        field(adv, 0x01, new byte[]{0x06});
        field(adv, 0x07, service.array());
        field(adv, 0x09, box.name.getBytes());
        field(adv, 0xFF, maker);
        ScanRecord record = ScanRecord.parseFromBytes(adv.toByteArray());
        ScanResult result = new ScanResult(adapter.getRemoteDevice("0C:1D:AF:3A:5C:01"), record, rssi,
                SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
    }

    private static void field(ByteArrayOutputStream adv, int type, byte[] data) {
        adv.write(data.length + 1);
        adv.write(type);
        adv.write(data, 0, data.length);
    }
}
