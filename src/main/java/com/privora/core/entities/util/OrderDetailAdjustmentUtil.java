/*
 * Converts order-detail adjustments between the entity, the DTO and a raw Object[] report row. The
 * light builders copy the adjustment's own amounts, statuses, reason, date and type. They reduce
 * the order detail, device, POS and adjusting user to new objects holding only an id, and they
 * leave the company unset. The full builders convert each of those links, plus the company,
 * through the matching util's light builder. The row builder reads seventeen columns by fixed
 * position.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.Device;
import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.OrderDetailAdjustment;
import com.privora.core.entities.Pos;
import com.privora.core.entities.User;
import com.privora.core.entities.adjustment.type.AdjustmentTypeDefinedValue;
import com.privora.core.entities.dto.DeviceDto;
import com.privora.core.entities.dto.OrderDetailAdjustmentDto;
import com.privora.core.entities.dto.OrderDetailDto;
import com.privora.core.entities.dto.PosDto;
import com.privora.core.entities.dto.UserDto;
import com.privora.core.entities.status.StatusDefinedValue;

import java.sql.Timestamp;
import java.util.Optional;

public class OrderDetailAdjustmentUtil {
    private OrderDetailAdjustmentUtil() {}

    /**
     * Each non-null link becomes a new DTO holding only its id. A null link leaves that DTO field
     * untouched. No company is copied.
     */
    public static OrderDetailAdjustmentDto buildLightDtoFrom(OrderDetailAdjustment orderDetailAdjustment) {
        OrderDetailAdjustmentDto dto = new OrderDetailAdjustmentDto();

        BasePropertiesUtil.buildActionBaseDtoFrom(dto, orderDetailAdjustment);

        dto.setAmountToAdjust(orderDetailAdjustment.getAmountToAdjust());
        dto.setAdjustedAmount(orderDetailAdjustment.getAdjustedAmount());
        dto.setAdjustedPaidAmount(orderDetailAdjustment.getAdjustedPaidAmount());
        dto.setPaidAmountToAdjust(orderDetailAdjustment.getPaidAmountToAdjust());
        dto.setStatusToAdjust(orderDetailAdjustment.getStatusToAdjust());
        dto.setAdjustedStatus(orderDetailAdjustment.getAdjustedStatus());
        dto.setReason(orderDetailAdjustment.getReason());
        dto.setTransactionDate(orderDetailAdjustment.getTransactionDate());
        dto.setAdjustmentType(orderDetailAdjustment.getAdjustmentType());

        if (orderDetailAdjustment.getOrderDetail() != null) {
            dto.setOrderDetail(new OrderDetailDto());
            dto.getOrderDetail().setId(orderDetailAdjustment.getOrderDetail().getId());
        }

        if (orderDetailAdjustment.getDevice() != null) {
            dto.setDevice(new DeviceDto());
            dto.getDevice().setId(orderDetailAdjustment.getDevice().getId());
        }

        if (orderDetailAdjustment.getPos() != null) {
            dto.setPos(new PosDto());
            dto.getPos().setId(orderDetailAdjustment.getPos().getId());
        }

        if (orderDetailAdjustment.getAdjustedBy() != null) {
            dto.setAdjustedBy(new UserDto());
            dto.getAdjustedBy().setId(orderDetailAdjustment.getAdjustedBy().getId());
        }

        return dto;
    }

    /**
     * Each link is mapped with Optional, so a missing one gives null. Related objects come out in
     * their light form, and this is the only DTO builder here that sets the company.
     */
    public static OrderDetailAdjustmentDto buildDtoFrom(OrderDetailAdjustment orderDetailAdjustment) {
        OrderDetailAdjustmentDto dto = new OrderDetailAdjustmentDto();

        BasePropertiesUtil.buildActionBaseDtoFrom(dto, orderDetailAdjustment);

        dto.setAmountToAdjust(orderDetailAdjustment.getAmountToAdjust());
        dto.setAdjustedAmount(orderDetailAdjustment.getAdjustedAmount());
        dto.setAdjustedPaidAmount(orderDetailAdjustment.getAdjustedPaidAmount());
        dto.setPaidAmountToAdjust(orderDetailAdjustment.getPaidAmountToAdjust());
        dto.setStatusToAdjust(orderDetailAdjustment.getStatusToAdjust());
        dto.setAdjustedStatus(orderDetailAdjustment.getAdjustedStatus());
        dto.setReason(orderDetailAdjustment.getReason());
        dto.setTransactionDate(orderDetailAdjustment.getTransactionDate());
        dto.setAdjustmentType(orderDetailAdjustment.getAdjustmentType());

        dto.setOrderDetail(Optional.ofNullable(orderDetailAdjustment.getOrderDetail()).map(OrderDetailUtil::buildLightDtoFrom).orElse(null));
        dto.setDevice(Optional.ofNullable(orderDetailAdjustment.getDevice()).map(DeviceUtil::buildLightDtoFrom).orElse(null));
        dto.setPos(Optional.ofNullable(orderDetailAdjustment.getPos()).map(PosUtil::buildLightDtoFrom).orElse(null));
        dto.setCompany(Optional.ofNullable(orderDetailAdjustment.getCompany()).map(CompanyUtil::buildLightDtoFrom).orElse(null));
        dto.setAdjustedBy(Optional.ofNullable(orderDetailAdjustment.getAdjustedBy()).map(UserUtil::buildLightDtoFrom).orElse(null));

        return dto;
    }

    /**
     * Column layout: 0 id, 1 transaction date, 2 POS name, 3 device name, 4 device serial, 5–8
     * amount and paid amount before and after, 9–10 status before and after, 11 reason, 12
     * adjustment type, 13 order detail id, 14–16 adjusting user id, name and last name. A null
     * cell throws.
     */
    public static OrderDetailAdjustmentDto buildDtoFrom(Object row) {
        OrderDetailAdjustmentDto dto = new OrderDetailAdjustmentDto();
        Object[] rowTmp = (Object[])row;

        dto.setId(Long.parseLong(rowTmp[0].toString()));
        // The date cell must be a java.sql.Timestamp, otherwise the cast throws
        // ClassCastException. It is stored as an Instant.
        dto.setTransactionDate(((Timestamp)rowTmp[1]).toInstant());

        // These POS and device DTOs get no ids, only the name and serial that the row supplies.
        PosDto pos = new PosDto();
        DeviceDto device = new DeviceDto();

        pos.setName(rowTmp[2].toString());
        device.setName(rowTmp[3].toString());
        device.setSerial(rowTmp[4].toString());

        dto.setPos(pos);
        dto.setDevice(device);

        dto.setAmountToAdjust(Double.parseDouble(rowTmp[5].toString()));
        dto.setAdjustedAmount(Double.parseDouble(rowTmp[6].toString()));
        dto.setPaidAmountToAdjust(Double.parseDouble(rowTmp[7].toString()));
        dto.setAdjustedPaidAmount(Double.parseDouble(rowTmp[8].toString()));
        // Both status columns must hold exact StatusDefinedValue constant names, or valueOf throws
        // IllegalArgumentException.
        dto.setStatusToAdjust(StatusDefinedValue.valueOf(rowTmp[9].toString()));
        dto.setAdjustedStatus(StatusDefinedValue.valueOf(rowTmp[10].toString()));
        dto.setReason(rowTmp[11].toString());
        dto.setAdjustmentType(AdjustmentTypeDefinedValue.valueOf(rowTmp[12].toString()));

        // The order detail carries only its id. The user carries its id and both name parts,
        // enough to show who made the adjustment.
        OrderDetailDto orderDetail = new OrderDetailDto();
        UserDto adjustedBy = new UserDto();

        orderDetail.setId(Long.parseLong(rowTmp[13].toString()));
        adjustedBy.setId(Long.parseLong(rowTmp[14].toString()));
        adjustedBy.setName(rowTmp[15].toString());
        adjustedBy.setLastName(rowTmp[16].toString());

        dto.setAdjustedBy(adjustedBy);
        dto.setOrderDetail(orderDetail);

        return dto;
    }

    /**
     * Builds the entity side of buildDtoFrom: each present link goes through its util's light
     * entity builder, and each absent one is set to null.
     */
    public static OrderDetailAdjustment buildEntityFrom(OrderDetailAdjustmentDto dto) {
        OrderDetailAdjustment orderDetailAdjustment = new OrderDetailAdjustment();

        BasePropertiesUtil.buildActionBaseEntityFrom(orderDetailAdjustment, dto);

        orderDetailAdjustment.setAmountToAdjust(dto.getAmountToAdjust());
        orderDetailAdjustment.setAdjustedAmount(dto.getAdjustedAmount());
        orderDetailAdjustment.setAdjustedPaidAmount(dto.getAdjustedPaidAmount());
        orderDetailAdjustment.setPaidAmountToAdjust(dto.getPaidAmountToAdjust());
        orderDetailAdjustment.setStatusToAdjust(dto.getStatusToAdjust());
        orderDetailAdjustment.setAdjustedStatus(dto.getAdjustedStatus());
        orderDetailAdjustment.setReason(dto.getReason());
        orderDetailAdjustment.setTransactionDate(dto.getTransactionDate());
        orderDetailAdjustment.setAdjustmentType(dto.getAdjustmentType());

        orderDetailAdjustment.setOrderDetail(Optional.ofNullable(dto.getOrderDetail()).map(OrderDetailUtil::buildLightEntityFrom).orElse(null));
        orderDetailAdjustment.setDevice(Optional.ofNullable(dto.getDevice()).map(DeviceUtil::buildLightEntityFrom).orElse(null));
        orderDetailAdjustment.setPos(Optional.ofNullable(dto.getPos()).map(PosUtil::buildLightEntityFrom).orElse(null));
        orderDetailAdjustment.setCompany(Optional.ofNullable(dto.getCompany()).map(CompanyUtil::buildLightEntityFrom).orElse(null));
        orderDetailAdjustment.setAdjustedBy(Optional.ofNullable(dto.getAdjustedBy()).map(UserUtil::buildLightEntityFrom).orElse(null));

        return orderDetailAdjustment;
    }

    /**
     * Produces id-only stubs for the links so the adjustment points at existing rows by key. The
     * company is not set.
     */
    public static OrderDetailAdjustment buildLightEntityFrom(OrderDetailAdjustmentDto dto) {
        OrderDetailAdjustment orderDetailAdjustment = new OrderDetailAdjustment();

        BasePropertiesUtil.buildActionBaseEntityFrom(orderDetailAdjustment, dto);

        orderDetailAdjustment.setAmountToAdjust(dto.getAmountToAdjust());
        orderDetailAdjustment.setAdjustedAmount(dto.getAdjustedAmount());
        orderDetailAdjustment.setAdjustedPaidAmount(dto.getAdjustedPaidAmount());
        orderDetailAdjustment.setPaidAmountToAdjust(dto.getPaidAmountToAdjust());
        orderDetailAdjustment.setStatusToAdjust(dto.getStatusToAdjust());
        orderDetailAdjustment.setAdjustedStatus(dto.getAdjustedStatus());
        orderDetailAdjustment.setReason(dto.getReason());
        orderDetailAdjustment.setTransactionDate(dto.getTransactionDate());
        orderDetailAdjustment.setAdjustmentType(dto.getAdjustmentType());

        // Each block runs only when the DTO has that link. The stub is attached first, then its id
        // is copied from the DTO's link.
        if (dto.getOrderDetail() != null) {
            orderDetailAdjustment.setOrderDetail(new OrderDetail());
            orderDetailAdjustment.getOrderDetail().setId(dto.getOrderDetail().getId());
        }

        if (dto.getDevice() != null) {
            orderDetailAdjustment.setDevice(new Device());
            orderDetailAdjustment.getDevice().setId(dto.getDevice().getId());
        }

        if (dto.getPos() != null) {
            orderDetailAdjustment.setPos(new Pos());
            orderDetailAdjustment.getPos().setId(dto.getPos().getId());
        }

        if (dto.getAdjustedBy() != null) {
            orderDetailAdjustment.setAdjustedBy(new User());
            orderDetailAdjustment.getAdjustedBy().setId(dto.getAdjustedBy().getId());
        }

        return orderDetailAdjustment;
    }

}
