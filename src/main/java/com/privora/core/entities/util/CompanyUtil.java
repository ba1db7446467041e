package com.privora.core.entities.util;

import com.privora.core.entities.Company;
import com.privora.core.entities.dto.CompanyDto;

/**
 * Maps companies between entity and dto. A company carries only its base properties, so every
 * form copies the same fields.
 */
public class CompanyUtil {

  private CompanyUtil() {
    // Do nothing
  }

  /**
   * Goes through buildActionBaseDtoFrom, whereas buildLoggedInDtoFrom uses the plainer base copy.
   */
  public static CompanyDto buildLightDtoFrom(Company company) {
    CompanyDto companyDto = new CompanyDto();
    BasePropertiesUtil.buildActionBaseDtoFrom(companyDto, company);
    return companyDto;
  }

  /**
   * Base fields only, without the creating and updating users.
   */
  public static CompanyDto buildLoggedInDtoFrom(Company company) {
    CompanyDto companyDto = new CompanyDto();
    BasePropertiesUtil.buildBaseDtoFrom(companyDto, company);
    return companyDto;
  }

  /**
   * Reverse of buildLightDtoFrom: the same action base fields are copied back onto a new entity.
   */
  public static Company buildLightEntityFrom(CompanyDto companyDto) {
    Company company = new Company();
    BasePropertiesUtil.buildActionBaseEntityFrom(company, companyDto);
    return company;
  }

}
