/*
 * A serializable bag of certificate subject fields (country, organization, province, area, title),
 * an expiry date and a serial number. Its getters supply defaults when fields are unset. Four of
 * the getters write their default back into the field, so a getter call can change the object's
 * state. Callers can fill it through the full constructor, the expiry-only constructor or the
 * setters, then read it back through the getters.
 */
package net.lordalix.gm.sm2.dto;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * 证书选项数据结构。
 */
public class SM2Cer implements Serializable {
    /**
     * 国家
     */
    private String country;
    /**
     * 组织
     */
    private String organization;
    /**
     * 省份
     */
    private String province;
    /**
     * 城市
     */
    private String area;
    /**
     * 标题
     */
    private String title;
    /**
     * 过期时间
     */
    private Date expires;
    /**
     * 序列号
     */
    private String SN;

    public String getCountry() {
        // A null or whitespace-only value is replaced by "CN" and stored, so later calls return
        // the stored default without rechecking. The next three getters follow the same pattern
        // with their own defaults.
        country = (country != null && !country.trim().isEmpty()) ? country : "CN";
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getOrganization() {
        organization = (organization != null && !organization.trim().isEmpty()) ? organization : "ExampleOrg";
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getProvince() {
        province = (province != null && !province.trim().isEmpty()) ? province : "zhejiang";
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getArea() {
        area = (area != null && !area.trim().isEmpty()) ? area : "hangzhou";
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getTitle() {
        // Only null is replaced here; an empty or blank title is returned unchanged, unlike the
        // country-style getters.
        return this.title = (this.title == null) ? "" : this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * When no expiry was set, nothing is stored, so each call builds a fresh date 90 days after
     * the current moment. Two calls made a second apart therefore return different values until
     * setExpires is called.
     */
    public Date getExpires() {
        if (this.expires == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, 90);
            return calendar.getTime();
        }
        return this.expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public String getSN() {
        // Like getTitle, this maps only null to an empty string and keeps it; blank serial numbers
        // pass through as they are.
        return this.SN = (this.SN == null) ? "" : this.SN;
    }

    public void setSN(String SN) {
        this.SN = SN;
    }

    public SM2Cer(String country, String organization, String province, String area, String title, Date expires, String SN) {
        this.country = country;
        this.organization = organization;
        this.province = province;
        this.area = area;
        this.title = title;
        this.expires = expires;
        this.SN = SN;
    }

    public SM2Cer(Date expires) {
        this.expires = expires;
    }

    public SM2Cer() {
    }
}
