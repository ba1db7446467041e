/*
 * Turns one row of an aggregate credits query, passed as an Object[], into a DeviceCreditsDto. The
 * row's length decides which columns are read. A 9-column row describes one device and its POS. A
 * 4-column row holds only the four credit totals.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.dto.DeviceCreditsDto;

public class DeviceCreditsUtil {
    private DeviceCreditsUtil(){}

    /**
     * Each value is parsed from its toString(), so a null cell throws NullPointerException. Text
     * such as "12.0" makes Long.parseLong throw. A row of any length other than 9 or 4 returns a
     * DTO with nothing set.
     */
    public static DeviceCreditsDto buildDtoFromDeviceCreditsTotals(Object row) {
        DeviceCreditsDto deviceCreditsDto = new DeviceCreditsDto();
        Object[] rowTmp = (Object[])row;

        if (rowTmp.length == 9) {
            deviceCreditsDto.setPosName(rowTmp[0].toString());
            deviceCreditsDto.setDeviceId(Long.parseLong(rowTmp[1].toString()));
            deviceCreditsDto.setDeviceName(rowTmp[2].toString());
            deviceCreditsDto.setDeviceSerial(rowTmp[3].toString());
            deviceCreditsDto.setDeviceType(DeviceTypeDefinedValue.valueOf(rowTmp[4].toString()));
            deviceCreditsDto.setTotalCreditsIn(Long.parseLong(rowTmp[5].toString()));
            deviceCreditsDto.setTotalCreditsOut(Long.parseLong(rowTmp[6].toString()));
            deviceCreditsDto.setTotalCreditsInBa(Long.parseLong(rowTmp[7].toString()));
            deviceCreditsDto.setTotalCreditsInByUser(Long.parseLong(rowTmp[8].toString()));
        } else if (rowTmp.length == 4) {
            deviceCreditsDto.setTotalCreditsIn(Long.parseLong(rowTmp[0].toString()));
            deviceCreditsDto.setTotalCreditsOut(Long.parseLong(rowTmp[1].toString()));
            deviceCreditsDto.setTotalCreditsInBa(Long.parseLong(rowTmp[2].toString()));
            deviceCreditsDto.setTotalCreditsInByUser(Long.parseLong(rowTmp[3].toString()));
        }
        return deviceCreditsDto;
    }

}
