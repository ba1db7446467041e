/*
 * Converts CompanyFeature entities to and from CompanyFeatureDto. BasePropertiesUtil handles the
 * base properties, and the owning company is always converted through CompanyUtil's light
 * builders. In each direction the full and light builders set the same fields: base properties,
 * the feature value and a light company.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.Company;
import com.privora.core.entities.CompanyFeature;
import com.privora.core.entities.dto.CompanyDto;
import com.privora.core.entities.dto.CompanyFeatureDto;

import java.util.Optional;

public class CompanyFeatureUtil {
	
	/**
	 * Private, because the class only offers static builders.
	 */
	private CompanyFeatureUtil() {
		super();
	}

	public static CompanyFeatureDto buildLightDtoFrom(CompanyFeature companyFeature) {
		CompanyFeatureDto companyFeatureDto = new CompanyFeatureDto();
		BasePropertiesUtil.buildActionBaseDtoFrom(companyFeatureDto, companyFeature);
		companyFeatureDto.setFeature(companyFeature.getFeature());
		// A missing company maps to null rather than to an empty DTO.
		companyFeatureDto.setCompany(Optional.ofNullable(companyFeature.getCompany()).map(CompanyUtil::buildLightDtoFrom).orElse(null));
		return companyFeatureDto;
	}
	
	public static CompanyFeatureDto buildDtoFrom(CompanyFeature companyFeature) {
		CompanyFeatureDto companyFeatureDto = new CompanyFeatureDto();
		BasePropertiesUtil.buildActionBaseDtoFrom(companyFeatureDto, companyFeature);
		companyFeatureDto.setFeature(companyFeature.getFeature());
		companyFeatureDto.setCompany(Optional.ofNullable(companyFeature.getCompany()).map(CompanyUtil::buildLightDtoFrom).orElse(null));
		return companyFeatureDto;
	}
	
	public static CompanyFeature buildEntityFrom(CompanyFeatureDto companyFeatureDto) {
		CompanyFeature companyFeature = new CompanyFeature();
		BasePropertiesUtil.buildActionBaseEntityFrom(companyFeature, companyFeatureDto);
		companyFeature.setFeature(companyFeatureDto.getFeature());
		// A null company on the DTO leaves the entity's company null.
		companyFeature.setCompany(Optional.ofNullable(companyFeatureDto.getCompany()).map(CompanyUtil::buildLightEntityFrom).orElse(null));
		return companyFeature;
	}
	
	public static CompanyFeature buildLightEntityFrom(CompanyFeatureDto companyFeatureDto) {
		CompanyFeature companyFeature = new CompanyFeature();
		BasePropertiesUtil.buildActionBaseEntityFrom(companyFeature, companyFeatureDto);
		companyFeature.setFeature(companyFeatureDto.getFeature());
		companyFeature.setCompany(Optional.ofNullable(companyFeatureDto.getCompany()).map(CompanyUtil::buildLightEntityFrom).orElse(null));
		return companyFeature;
	}
	
}
