/*
 * Holds one version-check reply (download link, release notes, plist link and version string).
 * Gson fills it from the JSON that VersionInfoUtil requests, and toString lists the fields for
 * logging.
 */
package com.zenvivo.fininfo.update;

public class VersionInfoResult {

    private String       downLoadUrl;
    private String       versionContent;
    /**
     * Typed as Object, so Gson stores whatever JSON shape arrives here, such as a String, a Double
     * or a map.
     */
    private Object       plistUrl;
    private String       version;

    public String getDownLoadUrl() {
        return downLoadUrl;
    }

    public void setDownLoadUrl(String downLoadUrl) {
        this.downLoadUrl = downLoadUrl;
    }

    public String getVersionContent() {
        return versionContent;
    }

    public void setVersionContent(String versionContent) {
        this.versionContent = versionContent;
    }

    public Object getPlistUrl() {
        return plistUrl;
    }

    public void setPlistUrl(Object plistUrl) {
        this.plistUrl = plistUrl;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "VersionInfoResult{" +
                "downLoadUrl='" + downLoadUrl + '\'' +
                ", versionContent='" + versionContent + '\'' +
                ", plistUrl=" + plistUrl +
                ", version='" + version + '\'' +
                '}';
    }
}
