/*
 * Maps the version.json reply: an outer object whose version member holds the Android minimum
 * version string. Either level is null when unset, so a reader checks version before reading its
 * string.
 */
package com.zenvivo.fininfo.model.entities;

/**
 * version.json：需要强制升级的最低版本
 */
public class ForceVersionInfo {

    private Version version;

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public static class Version {

        /** The key is spelt "andriod" on the server. */
        private String andriod;

        public String getAndriod() {
            return andriod;
        }

        public void setAndriod(String andriod) {
            this.andriod = andriod;
        }
    }
}
