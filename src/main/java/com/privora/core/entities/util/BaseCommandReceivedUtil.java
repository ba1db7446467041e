/*
 * Turns a received command, whose command text is a JSON array, into a BaseCommandReceivedDto by
 * reading its first four elements by position. The entity overload parses the JSON with a new
 * Jackson ObjectMapper and hands the list to the list overload. The one-argument form supplies a
 * fresh DTO, while the others fill and return a DTO the caller passes in.
 */
package com.privora.core.entities.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privora.core.entities.CommandReceived;
import com.privora.core.entities.dto.BaseCommandReceivedDto;

import java.util.List;

public class BaseCommandReceivedUtil {

  private BaseCommandReceivedUtil() {
  }

  public static BaseCommandReceivedDto buildBaseCommandReceivedDtoFrom(CommandReceived commandReceived) {
    var baseCommandReceivedDto = new BaseCommandReceivedDto();
    return buildBaseCommandReceivedDtoFrom(baseCommandReceivedDto, commandReceived);
  }

  public static BaseCommandReceivedDto buildBaseCommandReceivedDtoFrom(BaseCommandReceivedDto baseCommandReceivedDto,
                                                                       CommandReceived commandReceived) {
    var objectMapper = new ObjectMapper();

    List<Object> parts;
    try {
      // Malformed JSON, or JSON that is not an array, raises a JsonProcessingException, which is
      // printed and rethrown as IllegalArgumentException.
      parts = objectMapper.readValue(commandReceived.getCommand(), new TypeReference<>() {
      });
    } catch (JsonProcessingException e) {
      e.printStackTrace();
      throw new IllegalArgumentException(e);
    }

    return buildBaseCommandReceivedDtoFrom(baseCommandReceivedDto, parts);
  }

  public static BaseCommandReceivedDto buildBaseCommandReceivedDtoFrom(BaseCommandReceivedDto baseCommandReceivedDto,
                                                                       List<Object> parts) {
    // Positions 0 to 3 are timestamp, firmware version, user id and last command-to-send id, and
    // extra elements are ignored; with [1700000000, "1.2", 5, 42] the user id is 5. Fewer than
    // four elements throws IndexOutOfBoundsException, a null element throws NullPointerException,
    // and a decimal such as 5.0 turns into "5.0", which Long.parseLong rejects.
    baseCommandReceivedDto.setTimestamp(Long.parseLong(parts.get(0).toString()));
    baseCommandReceivedDto.setFirmwareVersion(parts.get(1).toString());
    baseCommandReceivedDto.setUserId(Long.parseLong(parts.get(2).toString()));
    baseCommandReceivedDto.setLastCommandToSendId(Long.parseLong(parts.get(3).toString()));
    return baseCommandReceivedDto;
  }

}
