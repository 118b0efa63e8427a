/*
 * Holds a business identity's name, company, position and industry as public strings with plain
 * getters and setters. The constructor sets the type to BUSINESS through the parent's setter.
 */
package com.bellebex.main.dataobject;

/**
 * Business identity. The four card fields are public because IdentityStore reads them directly.
 */
public class CIBusinessIdentityData extends CICommonIdentityData {
    public String name;
    public String company;
    public String position;
    public String industry;

    public CIBusinessIdentityData() {
        super();
        this.setIdentitytype(IDENTITY_TYPE.BUSINESS);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    /**
     * Shown as "company/position", e.g. "Shop/Manager".
     */
    public String getCompanyposition() {
        // Plain concatenation, so a null part prints as "null": company null and position
        // "Manager" give "null/Manager".
        return company + "/" + position;
    }
}
