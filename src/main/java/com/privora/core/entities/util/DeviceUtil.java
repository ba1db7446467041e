/*
 * Copies device data between the Device entity, DeviceDto and raw Object[] query rows. The
 * entity/DTO builders first copy the shared base properties through BasePropertiesUtil, then the
 * device fields one by one. The related POS is either converted through PosUtil or reduced to an
 * id-only stub. Each row builder reads its columns by fixed position, so it depends on the column
 * order of the query that produced the row.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.Device;
import com.privora.core.entities.Pos;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.dto.DeviceDto;
import com.privora.core.entities.dto.PosDto;

import java.util.Optional;

public class DeviceUtil {

    private DeviceUtil(){}

    /**
     * Copies the scalar device fields, including the secret and SIM data, and converts the POS
     * with PosUtil.buildLightDtoFrom.
     */
    public static DeviceDto buildLightDtoFrom(Device device) {
        DeviceDto dto = new DeviceDto();

        BasePropertiesUtil.buildActionBaseDtoFrom(dto, device);

        dto.setName(device.getName());
        dto.setDescription(device.getDescription());
        dto.setDeviceType(device.getDeviceType());
        dto.setMoneyInConversionRate(device.getMoneyInConversionRate());
        dto.setMoneyOutConversionRate(device.getMoneyOutConversionRate());
        dto.setMaxCreditsToSend(device.getMaxCreditsToSend());
        dto.setSerial(device.getSerial());
        dto.setHasHopper(device.getHasHopper());
        dto.setInitialHopperAmount(device.getInitialHopperAmount());
        dto.setSecret(device.getSecret());
        dto.setTesting(device.getTesting());
        dto.setCommunicationType(device.getCommunicationType());
        dto.setSimProvider(device.getSimProvider());
        dto.setSimNumber(device.getSimNumber());
        dto.setFirmwareVersion(device.getFirmwareVersion());
        // A device with no POS yields a null POS on the DTO instead of a NullPointerException from
        // the mapper.
        dto.setPos(Optional.ofNullable(device.getPos()).map(PosUtil::buildLightDtoFrom).orElse(null));

        return dto;
    }

    /**
     * Copies the same fields as buildLightDtoFrom, with the POS again converted through PosUtil's
     * light builder.
     */
    public static DeviceDto buildDtoFrom(Device device) {
        DeviceDto dto = new DeviceDto();

        BasePropertiesUtil.buildActionBaseDtoFrom(dto, device);

        dto.setName(device.getName());
        dto.setDescription(device.getDescription());
        dto.setDeviceType(device.getDeviceType());
        dto.setMoneyInConversionRate(device.getMoneyInConversionRate());
        dto.setMoneyOutConversionRate(device.getMoneyOutConversionRate());
        dto.setMaxCreditsToSend(device.getMaxCreditsToSend());
        dto.setSerial(device.getSerial());
        dto.setHasHopper(device.getHasHopper());
        dto.setInitialHopperAmount(device.getInitialHopperAmount());
        dto.setSecret(device.getSecret());
        dto.setTesting(device.getTesting());
        dto.setCommunicationType(device.getCommunicationType());
        dto.setSimProvider(device.getSimProvider());
        dto.setSimNumber(device.getSimNumber());
        dto.setFirmwareVersion(device.getFirmwareVersion());
        dto.setPos(Optional.ofNullable(device.getPos()).map(PosUtil::buildLightDtoFrom).orElse(null));

        return dto;
    }

    /**
     * Expects at least nine columns: id, name, description, money-in rate, max credits, total to
     * pay, last pay-back order detail id, device type and hopper flag. Columns 5 and 6 may be
     * null; a null in any other column throws NullPointerException.
     */
    public static DeviceDto buildBillingDeviceDtoFrom(Object row) {
        DeviceDto deviceDto = new DeviceDto();
        Object[] rowTmp = (Object[])row;
        deviceDto.setId(Long.parseLong(rowTmp[0].toString()));
        deviceDto.setName(rowTmp[1].toString());
        deviceDto.setDescription(rowTmp[2].toString());
        deviceDto.setMoneyInConversionRate(Double.parseDouble(rowTmp[3].toString()));
        deviceDto.setMaxCreditsToSend(Integer.parseInt(rowTmp[4].toString()));
        // A null total becomes 0.0 rather than null. For example, "12.5" gives 12.5.
        deviceDto.setTotalToPay(Optional.ofNullable(rowTmp[5]).map(String::valueOf).map(Double::parseDouble).orElse(0d));
        // Unlike the total above, a missing id stays null. Text with a decimal point, such as
        // "7.0", makes Long.parseLong throw.
        deviceDto.setLastOrderDetailIdFromPayBack(Optional.ofNullable(rowTmp[6]).map(String::valueOf).map(Long::parseLong).orElse(null));
        // valueOf needs the exact constant name, otherwise it throws IllegalArgumentException.
        deviceDto.setDeviceType(DeviceTypeDefinedValue.valueOf(rowTmp[7].toString()));
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a stored 1 or "Y"
        // reads as false.
        deviceDto.setHasHopper(Boolean.parseBoolean(rowTmp[8].toString()));
        return deviceDto;
    }

    /**
     * Fills only the id and name from the first two columns. Anything beyond index 1 is ignored.
     */
    public static DeviceDto buildDropDownDtoFrom(Object row) {
        DeviceDto deviceDto = new DeviceDto();
        Object[] rowTmp = (Object[]) row;
        deviceDto.setId(Long.parseLong(rowTmp[0].toString()));
        deviceDto.setName(rowTmp[1].toString());
        return deviceDto;
    }

    /**
     * Reads eight columns by position: device id, name and serial, then POS id, name and address,
     * then initial hopper amount and commission percentage.
     */
    public static DeviceDto buildCollectorTableDtoFrom(Object row) {
        DeviceDto deviceDto = new DeviceDto();
        // The POS here is built directly from the row and carries only the three POS columns.
        // PosUtil is not used.
        PosDto posDto = new PosDto();
        Object[] rowTmp = (Object[]) row;

        deviceDto.setId(Long.parseLong(rowTmp[0].toString()));
        deviceDto.setName(rowTmp[1].toString());
        deviceDto.setSerial(rowTmp[2].toString());

        posDto.setId(Long.parseLong(rowTmp[3].toString()));
        posDto.setName(rowTmp[4].toString());
        posDto.setAddress(rowTmp[5].toString());

        deviceDto.setPos(posDto);

        deviceDto.setInitialHopperAmount(Double.parseDouble(rowTmp[6].toString()));
        deviceDto.setCommissionPercentage(Double.parseDouble(rowTmp[7].toString()));

        return deviceDto;
    }

    /**
     * Reverse of buildDtoFrom. The POS goes through PosUtil.buildLightEntityFrom, and a null POS
     * on the DTO sets a null POS.
     */
    public static Device buildEntityFrom(DeviceDto dto) {
        Device device = new Device();

        BasePropertiesUtil.buildActionBaseEntityFrom(device, dto);

        device.setName(dto.getName());
        device.setDescription(dto.getDescription());
        device.setDeviceType(dto.getDeviceType());
        device.setMoneyInConversionRate(dto.getMoneyInConversionRate());
        device.setMoneyOutConversionRate(dto.getMoneyOutConversionRate());
        device.setMaxCreditsToSend(dto.getMaxCreditsToSend());
        device.setSerial(dto.getSerial());
        device.setHasHopper(dto.getHasHopper());
        device.setInitialHopperAmount(dto.getInitialHopperAmount());
        device.setSecret(dto.getSecret());
        device.setTesting(dto.getTesting());
        device.setCommunicationType(dto.getCommunicationType());
        device.setSimProvider(dto.getSimProvider());
        device.setSimNumber(dto.getSimNumber());
        device.setFirmwareVersion(dto.getFirmwareVersion());
        device.setPos(Optional.ofNullable(dto.getPos()).map(PosUtil::buildLightEntityFrom).orElse(null));
        return device;
    }

    /**
     * Copies the same scalar fields as buildEntityFrom but keeps only the POS id.
     */
    public static Device buildLightEntityFrom(DeviceDto dto) {
        Device device = new Device();

        BasePropertiesUtil.buildActionBaseEntityFrom(device, dto);

        device.setName(dto.getName());
        device.setDescription(dto.getDescription());
        device.setDeviceType(dto.getDeviceType());
        device.setMoneyInConversionRate(dto.getMoneyInConversionRate());
        device.setMoneyOutConversionRate(dto.getMoneyOutConversionRate());
        device.setMaxCreditsToSend(dto.getMaxCreditsToSend());
        device.setSerial(dto.getSerial());
        device.setHasHopper(dto.getHasHopper());
        device.setInitialHopperAmount(dto.getInitialHopperAmount());
        device.setSecret(dto.getSecret());
        device.setTesting(dto.getTesting());
        device.setCommunicationType(dto.getCommunicationType());
        device.setSimProvider(dto.getSimProvider());
        device.setSimNumber(dto.getSimNumber());
        device.setFirmwareVersion(dto.getFirmwareVersion());

        // The new Pos carries only the id, so the device refers to its POS by key without copying
        // the POS's other fields. With no POS on the DTO, setPos is never called.
        if (dto.getPos() != null) {
            device.setPos(new Pos());
            device.getPos().setId(dto.getPos().getId());
        }

        return device;
    }

}
