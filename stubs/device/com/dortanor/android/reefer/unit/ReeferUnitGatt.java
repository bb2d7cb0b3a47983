// Part of the reefer unit stand-in: a Robolectric shadow of BluetoothGatt that hands the app's
// reads and writes over to the ReeferUnit it is connected to (Robolectric's own shadow has no
// remote end for them, and answers a descriptor write at once).
package com.dortanor.android.reefer.unit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ReeferUnitGatt extends ShadowBluetoothGatt {

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        ReeferUnit unit = ReeferUnit.of(this);
        return unit != null && isConnected() && unit.read(characteristic);
    }

    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        ReeferUnit unit = ReeferUnit.of(this);
        return unit != null && isConnected() && unit.write(characteristic);
    }

    @Override
    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        ReeferUnit unit = ReeferUnit.of(this);
        return unit != null && isConnected() && unit.write(descriptor);
    }
}
