/*
 * Describes a mobile operator that Gson reads from JSON: name, currency, country and numeric
 * country code at the top level, and a nested Parameters object holding USSD codes and regular
 * expressions. The outer getters delegate to Parameters, and two of them parse list-valued strings
 * into lists on every call. From outside the class, only the number USSD, the balance USSD and the
 * balance regexp can be changed among the parameters; the others come from deserialization alone.
 */
package com.solmeza.nozerobalance.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class MobileOperator {

    /**
     * Sentinel name meaning that no operator is known; isExists compares against it.
     */
    private static final String UNKNOWN_OPERATOR = "Unknown";
    @SerializedName("name")
    private String name = UNKNOWN_OPERATOR;
    @SerializedName("params")
    private Parameters params = new Parameters();
    @SerializedName("currency")
    private String currency;
    @SerializedName("country")
    private String country;

    /**
     * Stays 0 when the JSON has no country_code key.
     */
    @SerializedName("country_code")
    private int countryCode;

    public MobileOperator() {
    }

    public MobileOperator(String name) {
        this.name = name;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * The comparison ignores case, so Unknown, unknown and UNKNOWN all mean absent; a null name,
     * possible through setName or the String constructor, throws NullPointerException.
     */
    public boolean isExists() {
        return !name.equalsIgnoreCase(UNKNOWN_OPERATOR);
    }

    /**
     * Parses the stored text on each call and returns a new list, or null when the text is missing
     * or is not a valid JSON array of strings.
     */
    public List<String> getOperatorNumbers() {
        return params.getOperatorNumbers();
    }

    /**
     * Same parsing as getOperatorNumbers but into integers; null again signals missing or
     * malformed text.
     */
    public List<Integer> getTransferAmounts() {
        return params.getTransferAmounts();
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getNumberUSSD() {
        return params.getNumberUSSD();
    }

    public void setNumberUSSD(String numberUSSD) {
        params.setNumberUSSD(numberUSSD);
    }

    /**
     * Reads the contract_ussd key, not contract_balance_ussd, which getContractBalanceUSSD
     * returns.
     */
    public String getContractUSSD() {
        return params.getContractAccountUSSD();
    }

    public String getBalanceUSSD() {
        return params.getBalanceUSSD();
    }

    public void setBalanceUSSD(String balanceUSSD) {
        params.setBalanceUSSD(balanceUSSD);
    }

    public String getNumberRegexp() {
        return params.getNumberRegexp();
    }

    public String getContractRegexp() {
        return params.getContractAccountRegexp();
    }

    public String getBalanceRegexp() {
        return params.getBalanceRegexp();
    }

    public void setBalanceRegexp(String balanceRegexp) {
        params.setBalanceRegexp(balanceRegexp);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTransferUSSD() {
        return params.getTransferUSSD();
    }

    public String getConfirmTransferUSSD() {
        return params.getConfirmTransferUSSD();
    }

    public String getTransferRegexp() {
        return params.getTransferRegexp();
    }

    public int getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public String toString() {
        return "MobileOperator{" +
                "name='" + name + '\'' +
                ", params=" + params +
                ", currency='" + currency + '\'' +
                ", country='" + country + '\'' +
                ", countryCode='" + countryCode + '\'' +
                '}';
    }

    public String getContractBalanceUSSD() {
        return params.getContractBalanceUSSD();
    }

    public String getValidityRegexp() {
        return params.getValidityRegexp();
    }

    /**
     * Inner, non-static class holding the params object; every field is a String, including the
     * two that are parsed as JSON lists.
     */
    private class Parameters {
        @SerializedName("number_ussd")
        private String numberUSSD;

        @SerializedName("number_regexp")
        private String numberRegexp;

        @SerializedName("balance_ussd")
        private String balanceUSSD;

        @SerializedName("contract_balance_ussd")
        private String contractBalanceUSSD;

        @SerializedName("contract_ussd")
        private String contractAccountUSSD;

        @SerializedName("transfer_ussd")
        private String transferUSSD;

        @SerializedName("confirm_transfer_ussd")
        private String confirmTransferUSSD;

        @SerializedName("balance_regexp")
        private String balanceRegexp;

        @SerializedName("transfer_regexp")
        private String transferRegexp;

        @SerializedName("contract_regexp")
        private String contractAccountRegexp;

        /**
         * The key must carry a JSON string whose text is itself an array, for example the string
         * ["100","101"], because Gson binds this field as a String and an actual array here would
         * fail deserialization of the whole operator.
         */
        @SerializedName("service_phones_prefixes")
        private String operatorNumbers;

        /**
         * Also a string holding array text, such as [10,20,50], which getTransferAmounts turns
         * into the integers 10, 20 and 50.
         */
        @SerializedName("transfer_amounts")
        private String transferAmounts;

        @SerializedName("validity_regexp")
        private String validityRegexp;

        @Override
        public String toString() {
            return "Parameters{" +
                    "numberUSSD='" + numberUSSD + '\'' +
                    ", numberRegexp='" + numberRegexp + '\'' +
                    ", balanceUSSD='" + balanceUSSD + '\'' +
                    ", contractBalanceUSSD='" + contractBalanceUSSD + '\'' +
                    ", contractAccountUSSD='" + contractAccountUSSD + '\'' +
                    ", transferUSSD='" + transferUSSD + '\'' +
                    ", confirmTransferUSSD='" + confirmTransferUSSD + '\'' +
                    ", balanceRegexp='" + balanceRegexp + '\'' +
                    ", transferRegexp='" + transferRegexp + '\'' +
                    ", contractAccountRegexp='" + contractAccountRegexp + '\'' +
                    ", operatorNumbers='" + operatorNumbers + '\'' +
                    ", transfer_amounts='" + transferAmounts + '\'' +
                    '}';
        }

        public String getValidityRegexp() {
            return validityRegexp;
        }

        public void setValidityRegexp(String validityRegexp) {
            this.validityRegexp = validityRegexp;
        }

        public String getContractBalanceUSSD() {
            return contractBalanceUSSD;
        }

        public void setContractBalanceUSSD(String contractBalanceUSSD) {
            this.contractBalanceUSSD = contractBalanceUSSD;
        }

        String getNumberUSSD() {
            return numberUSSD;
        }

        void setNumberUSSD(String numberUSSD) {
            this.numberUSSD = numberUSSD;
        }

        String getNumberRegexp() {
            return numberRegexp;
        }

        void setNumberRegexp(String numberRegexp) {
            this.numberRegexp = numberRegexp;
        }

        String getBalanceUSSD() {
            return balanceUSSD;
        }

        void setBalanceUSSD(String balanceUSSD) {
            this.balanceUSSD = balanceUSSD;
        }

        String getContractAccountUSSD() {
            return contractAccountUSSD;
        }

        void setContractAccountUSSD(String contractAccountUSSD) {
            this.contractAccountUSSD = contractAccountUSSD;
        }

        String getTransferUSSD() {
            return transferUSSD;
        }

        void setTransferUSSD(String transferUSSD) {
            this.transferUSSD = transferUSSD;
        }

        String getConfirmTransferUSSD() {
            return confirmTransferUSSD;
        }

        void setConfirmTransferUSSD(String confirmTransferUSSD) {
            this.confirmTransferUSSD = confirmTransferUSSD;
        }

        String getBalanceRegexp() {
            return balanceRegexp;
        }

        void setBalanceRegexp(String balanceRegexp) {
            this.balanceRegexp = balanceRegexp;
        }

        String getTransferRegexp() {
            return transferRegexp;
        }

        void setTransferRegexp(String transferRegexp) {
            this.transferRegexp = transferRegexp;
        }

        String getContractAccountRegexp() {
            return contractAccountRegexp;
        }

        void setContractAccountRegexp(String contractAccountRegexp) {
            this.contractAccountRegexp = contractAccountRegexp;
        }

        List<String> getOperatorNumbers() {
            // Makes a fresh Gson and TypeToken on each call; the anonymous TypeToken subclass
            // keeps the generic List<String> type that a plain class literal would lose.
            Gson gson = new Gson();
            Type type = new TypeToken<List<String>>() {
            }.getType();
            List<String> phones = null;
            try {
                // Gson returns null for null text; for text such as abc, which is not an array,
                // Gson throws JsonSyntaxException, which is caught and leaves phones null.
                phones = gson.fromJson(operatorNumbers, type);
            } catch (JsonSyntaxException e) {
            }

            // Callers must handle null as well as an empty list, since the text [] parses to an
            // empty list.
            return phones;
        }

        List<Integer> getTransferAmounts() {
            Gson gson = new Gson();
            Type type = new TypeToken<List<Integer>>() {
            }.getType();
            List<Integer> amounts = null;
            try {
                // Same pattern: malformed text is swallowed and null is returned, while valid text
                // like [5] yields a one-element list.
                amounts = gson.fromJson(transferAmounts, type);
            } catch (JsonSyntaxException e) {
            }

            return amounts;
        }
    }
}
