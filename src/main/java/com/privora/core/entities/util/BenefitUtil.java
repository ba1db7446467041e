/*
 * Maps one raw aggregate row, passed as Object and cast to Object[], onto a benefit DTO, choosing
 * which fields to fill by the row's length. buildDtoFromOrderTotals accepts 7, 6 or 5 columns, and
 * buildDtoFromDeviceOrderTotals accepts 8 or 3. Shorter rows drop leading label columns but keep
 * the numeric totals in the same relative order. Any other length returns an unfilled DTO.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.dto.BenefitDto;
import com.privora.core.entities.dto.DeviceBenefitDto;

public class BenefitUtil {

  private BenefitUtil() {
  }

  public static BenefitDto buildDtoFromOrderTotals(Object o) {
    var benefitDto = new BenefitDto();

    // Throws ClassCastException when o is not an Object array.
    var data = (Object[]) o;
    // Seven columns: posName, the user's full name, then five totals. Each cell is parsed through
    // toString, so a numeric cell such as a BigDecimal 12.50 becomes 12.5, while a null cell
    // throws NullPointerException.
    if (data.length == 7) {
      benefitDto.setPosName(data[0].toString());
      benefitDto.setUserFullName(data[1].toString());
      benefitDto.setTotalSoldFromBA(Double.parseDouble(data[2].toString()));
      benefitDto.setTotalSoldByUser(Double.parseDouble(data[3].toString()));
      benefitDto.setTotalSold(Double.parseDouble(data[4].toString()));
      benefitDto.setTotalReturned(Double.parseDouble(data[5].toString()));
      benefitDto.setTotalBenefits(Double.parseDouble(data[6].toString()));
    } else if (data.length == 6) {
      benefitDto.setPosName(data[0].toString());
      benefitDto.setTotalSoldFromBA(Double.parseDouble(data[1].toString()));
      benefitDto.setTotalSoldByUser(Double.parseDouble(data[2].toString()));
      benefitDto.setTotalSold(Double.parseDouble(data[3].toString()));
      benefitDto.setTotalReturned(Double.parseDouble(data[4].toString()));
      benefitDto.setTotalBenefits(Double.parseDouble(data[5].toString()));
    } else if (data.length == 5) {
      benefitDto.setTotalSoldFromBA(Double.parseDouble(data[0].toString()));
      benefitDto.setTotalSoldByUser(Double.parseDouble(data[1].toString()));
      benefitDto.setTotalSold(Double.parseDouble(data[2].toString()));
      benefitDto.setTotalReturned(Double.parseDouble(data[3].toString()));
      benefitDto.setTotalBenefits(Double.parseDouble(data[4].toString()));
    }

    return benefitDto;
  }

  public static DeviceBenefitDto buildDtoFromDeviceOrderTotals(Object o) {
    var deviceBenefitDto = new DeviceBenefitDto();

    // Throws ClassCastException when o is not an Object array.
    var data = (Object[]) o;
    // Eight columns: posName, device id, name, serial and type, then three totals. data[4] must
    // exactly match a DeviceTypeDefinedValue constant name, or valueOf throws
    // IllegalArgumentException.
    if (data.length == 8) {
      deviceBenefitDto.setPosName(data[0].toString());
      // Long.parseLong rejects a decimal text such as "3.0", so the id cell must render as a whole
      // number.
      deviceBenefitDto.setDeviceId(Long.parseLong(data[1].toString()));
      deviceBenefitDto.setDeviceName(data[2].toString());
      deviceBenefitDto.setDeviceSerial(data[3].toString());
      deviceBenefitDto.setDeviceType(DeviceTypeDefinedValue.valueOf(data[4].toString()));
      deviceBenefitDto.setTotalSold(Double.parseDouble(data[5].toString()));
      deviceBenefitDto.setTotalReturned(Double.parseDouble(data[6].toString()));
      deviceBenefitDto.setTotalBenefits(Double.parseDouble(data[7].toString()));
    } else if (data.length == 3) {
      deviceBenefitDto.setTotalSold(Double.parseDouble(data[0].toString()));
      deviceBenefitDto.setTotalReturned(Double.parseDouble(data[1].toString()));
      deviceBenefitDto.setTotalBenefits(Double.parseDouble(data[2].toString()));
    }

    return deviceBenefitDto;
  }

}
