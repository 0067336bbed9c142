/*
 * Mirrors the offers JSON: a list of offers, each with text fields, a click URL mapped from
 * click_url, and a nested creatives object holding the icon.
 */
package pay.messenger.model.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The offers answer; Gson fills the fields by name.
 */
public class AdgateEntity {

    private List<Data> data;

    public List<Data> getData() {
        return data;
    }

    public static class Data {
        private String name;
        private String anchor;
        private String payout;
        private String requirements;
        /**
         * The JSON key differs from the Java name, so the annotation maps it. The other fields
         * match their keys.
         */
        @SerializedName("click_url")
        private String clickUrl;
        private Creatives creatives;

        public String getName() {
            return name;
        }

        public String getAnchor() {
            return anchor;
        }

        /**
         * The payout is returned as the raw string, not as a number.
         */
        public String getPayOut() {
            return payout;
        }

        public String getRequirements() {
            return requirements;
        }

        public String getClickUrl() {
            return clickUrl;
        }

        public Creatives getCreatives() {
            return creatives;
        }
    }

    public static class Creatives {
        private String icon;

        public String getIcon() {
            return icon;
        }
    }
}
