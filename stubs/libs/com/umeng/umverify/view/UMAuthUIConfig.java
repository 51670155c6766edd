/* Stand-in for Umeng U-Verify (com.umeng.umverify), see UMVerifyHelper: the look of its authorization page. */
package com.umeng.umverify.view;

/**
 * Only the navigation title and two privacy links are kept; the SDK's builder offers many more
 * page settings.
 */
public class UMAuthUIConfig {

    String navText;
    String privacyOneName, privacyOneUrl, privacyTwoName, privacyTwoUrl;

    public static class Builder {
        private final UMAuthUIConfig config = new UMAuthUIConfig();

        public Builder setNavText(String navText) {
            config.navText = navText;
            return this;
        }

        public Builder setAppPrivacyOne(String name, String url) {
            config.privacyOneName = name;
            config.privacyOneUrl = url;
            return this;
        }

        public Builder setAppPrivacyTwo(String name, String url) {
            config.privacyTwoName = name;
            config.privacyTwoUrl = url;
            return this;
        }

        public UMAuthUIConfig create() {
            return config;
        }
    }
}
