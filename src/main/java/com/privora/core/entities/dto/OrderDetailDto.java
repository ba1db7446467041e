/*
 * Describes one line of an order: its type, quantity, amount, collections, device link and
 * late-confirm flag, on top of the inherited base fields. The line total and whether it can be
 * adjusted are computed when read, not stored. The parent order is left out of both toString and
 * equals/hashCode, so printing or comparing a detail never walks up into its OrderDto.
 */
package com.privora.core.entities.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.entities.util.OrderDetailUtil;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.time.Instant;
import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@ToString
@EqualsAndHashCode(callSuper = true, exclude = "order")
@AllArgsConstructor
@NoArgsConstructor
public class OrderDetailDto extends ActionByBaseLongIdDtoProperties {

    private Boolean lateConfirm;
    /**
     * Also excluded from equals and hashCode through the class-level exclude, which keeps detail
     * comparisons from recursing through the order.
     */
    @ToString.Exclude
    private OrderDto order;
    private OrderDetailTypeDefinedValue orderDetailType;
    private Integer quantity;
    private Double amount;
    private CollectionDto collection;
    private CollectionDto processedCollection;
    private OrderDetailDeviceDto orderDetailDevice;

    /**
     * Fills only the base fields; type, quantity, amount and links stay null.
     */
    public OrderDetailDto(Long id, StatusDefinedValue status, Instant createdDate,
                          Instant updatedDate, UserDto createdBy, UserDto updatedBy) {
        super(id, status, createdDate, updatedDate, createdBy, updatedBy);
    }

    /**
     * Multiplies quantity by amount, with nulls counted as zero: 3 and 2.5 give 7.5, and a null
     * quantity gives 0.0.
     */
    public Double getTotal() {
        return Optional.ofNullable(quantity).orElse(0) * Optional.ofNullable(amount).orElse(0.0);
    }

    /**
     * Leaves the decision to OrderDetailUtil.canBeAdjusted, passing the type even when it is null.
     */
    public Boolean getCanBeAdjusted() {
        return OrderDetailUtil.canBeAdjusted(orderDetailType);
    }

}
