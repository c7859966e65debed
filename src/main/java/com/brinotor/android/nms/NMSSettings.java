/*
 * Holds configuration values (configuration and project tokens, a private key, a language and a
 * framework mode) as plain fields with matching getters and setters. Nothing is validated, and
 * each value stays null until set. settings() is equivalent to the no-arg constructor.
 */
package com.brinotor.android.nms;

@SuppressWarnings("JavadocReference")
public final class NMSSettings {

    /**
     * Exposed through getConfigurationToken and setConfigurationToken, not under this field's
     * shorter name.
     */
    private String configToken;

    private NMSEnum.NMSLanguage language;

    private NMSEnum.NMSFrameworkMode mode;

    private String privateKey;

    private String projectToken;

    public static NMSSettings settings() {
        return new NMSSettings();
    }

    public String getConfigurationToken() {
        return configToken;
    }

    public NMSEnum.NMSLanguage getLanguage() {
        return language;
    }

    public NMSEnum.NMSFrameworkMode getMode() {
        return mode;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getProjectToken() {
        return projectToken;
    }

    public void setConfigurationToken(String configurationToken) {
        this.configToken = configurationToken;
    }

    public void setLanguage(NMSEnum.NMSLanguage language) {
        this.language = language;
    }

    public void setMode(NMSEnum.NMSFrameworkMode mode) {
        this.mode = mode;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public void setProjectToken(String projectToken) {
        this.projectToken = projectToken;
    }

}
