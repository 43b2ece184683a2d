package app.account.providers;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

import app.account.AccountSettings;
import app.account.NamedImpl;
import app.account.api.AccountUriParser;
import app.account.api.Named;
import app.account.api.ProviderInfo;
import app.account.api.Base32;
import app.net.fetch.QueryParser;
import app.otp.impl.OtpGeneratorFactory;
import app.otp.spi.OtpGenerator;

import org.json.JSONObject;

/**
* Uri account parser to extract account settings from an account Uri.
*/

public class OtpAccountParser implements AccountUriParser {

    /**
     * OTP code generator.
     */
    private OtpGenerator generator;

    /**
     * Creates the parser and its OTP code generator.
     */
    public OtpAccountParser() {
        // One generator is shared by all generateCode calls on this parser, and each call sets its
        // key first.
        generator = new OtpGeneratorFactory().create();
    }

    /**
     * Validate that a given string is a valid secret.
     *     
     * @param type the type of the account
     * @param secret the secret to be decoded.
     * @return the error code (-2/-1/0)
     */
    private int validateSecret(int type, String secret) {
        int secretLength = 0;
        try {
            // Returns -2 when the secret does not decode, -1 when it decodes to zero bytes, and 0
            // otherwise.
            secretLength = Base32.decode(secret).length;

        } catch (Exception e) {
            e.printStackTrace();

            return -2;
        }
        if (secretLength > 0) {
            return 0;
        }
        return -1;
    }

    /**
     * Retrieve account from named.     
     * @param accountName name of the account.
     * @param account account retrieved.
     * @return error code (-2/-1/0)
     */
    private int readAccount(Named accountName, ParsedAccount account) {

        try {
            // A null name yields -2; malformed JSON or any missing key yields -1.
            if (accountName.getName() == null) {

                return -2;
            }
            // The stored layout uses keys a to i; writeAccount must write the same keys with the
            // same types.
            JSONObject tempJSONObject = new JSONObject(accountName.getName());
            account.setId(tempJSONObject.getInt("a"));
            account.setSecret(tempJSONObject.getString("b"));
            account.setType(tempJSONObject.getInt("c"));
            account.setLabel(tempJSONObject.getString("d"));
            account.setIssuer(tempJSONObject.getString("e"));
            account.setIssuerDecoded(tempJSONObject.getBoolean("f"));
            account.setVersion(tempJSONObject.getInt("g"));
            account.setDigits(tempJSONObject.getInt("h"));
            account.setPeriod(tempJSONObject.getInt("i"));

            return 0;

        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }
    }

    /**
     * Store account to the named.
     * @param account account to be stored
     * @param accountName name of the account.
     * @return error code (1/0)
     */
    private int writeAccount(ParsedAccount account, Named accountName) {

        try {
            // setName is the last step, so any failure returns 1 and leaves the name unchanged.
            JSONObject tempJSONObject = new JSONObject();
            tempJSONObject.put("a", account.getId());
            tempJSONObject.put("b", account.getSecret());
            tempJSONObject.put("c", account.getType());
            tempJSONObject.put("d", account.getLabel());
            tempJSONObject.put("e", account.getIssuer());
            tempJSONObject.put("f", account.isIssuerDecoded());
            tempJSONObject.put("g", account.getVersion());
            tempJSONObject.put("h", account.getDigits());
            tempJSONObject.put("i", account.getPeriod());
            accountName.setName(tempJSONObject.toString());

            return 0;
        } catch (Exception e) {
            e.printStackTrace();

            return 1;
        }
    }

    @Override
    public int parseToSettings(NamedImpl accountName, AccountSettings settings) {

        ParsedAccount account = new ParsedAccount();
        int ret = readAccount(accountName, account);
        // Settings are filled only on a successful read; otherwise -2 or -1 is returned as is.
        if (ret == 0) {
            settings.setLabel(account.getLabel());
            settings.setIssuer(account.getIssuer());
            settings.setType(account.getType());
            settings.setId(account.getId());
            settings.setIssuerDecoded(account.isIssuerDecoded());
            settings.setVersion(account.getVersion());
            settings.setDigits(account.getDigits());
            settings.setPeriod(account.getPeriod());
        }
        return ret;
    }

    /**
     * Returns 0 and appends the code to result. Returns -5 if the account cannot be read, -20 for
     * a bad key, -4 for a wrong-length code, and -3 if generation throws.
     */
    @Override
    public int generateCode(NamedImpl accountName, StringBuffer result, int offset) {

        ParsedAccount  account = new ParsedAccount();
        int ret = readAccount(accountName, account);

        if (ret != 0) {
            return -5;
        }
        if (ret == 0) {
            try {
                // A secret that fails to decode, or a key length the generator rejects, gives -20.
                generator.setKey(Base32.decode(account.getSecret()));

            } catch (Exception e) {
                e.printStackTrace();

                return -20;
            }
            // A zero period or negative digits throws during generation and gives -3.
            try {
                String tmpStr = generator.generate(account.getDigits(),
                        account.getPeriod(), offset);

                // Without a key the generator returns an empty string, which fails this length
                // check unless the stored digits are 0.
                if (tmpStr != null && tmpStr.length() == account.getDigits()) {

                    result.append(tmpStr);

                    return 0;
                }
                return -4;
            } catch (Exception e) {
                e.printStackTrace();
                return -3;
            }
        } else {
            return -6;
        }

    }

    /**
     * Parsed account data.
     */
    private  class ParsedAccount
    {
        /** Available ID. */
        private int id;

        /** If the issuer is decoded or not. */
        private boolean issuerDecoded;

        /** Version of the Account. */
        private int version;

        /** Label of the Account. */
        private String label;

        /** Issuer of the Account. */
        private String issuer;

        /** Secret of the Account. */
        private String secret;

        /** Type of the Account. */
        private int type;

        /** Digits of the Account. */
        private int digits;

        /** Period of the Account. */
        private int period;


        /**
         * Constructor.
         */
         ParsedAccount() {
            super();
        }

        /**
         * Get Account version.
         * @return the Account version.
         */
        public int getVersion() {
            return version;
        }

        /**
         * Set Account ID.
         * @param accountId the Account ID.
         */
        void setId(int accountId) {
            this.id = accountId;
        }

        /**
         * Set Account label.
         * @param label the Account label.
         */
        void setLabel(String label) {
            this.label = label;
        }

        /**
         * Set Account isIssuerDecoded.
         * @param isIssuerDecoded the Account isIssuerDecoded.
         */
        void setIssuerDecoded(boolean isIssuerDecoded) {
            this.issuerDecoded = isIssuerDecoded;
        }

        /**
         * Set Account version.
         * @param version the Account version.
         */
        void setVersion(int version) {
            this.version = version;
        }

        /**
         * Get Account label.
         * @return the Account label.
         */
        public String getLabel() {
            return label;
        }

        /**
         * Set Account type.
         * @param type the Account type.
         */
        void setType(int type) {
            this.type = type;
        }

        /**
         * Set Account issuer.
         * @param issuer the Account issuer.
         */
        void setIssuer(String issuer) {
            this.issuer = issuer;
        }

        /**
         * Get Account issuer.
         * @return the Account issuer.
         */
        public String getIssuer() {
            return issuer;
        }

        /**
         * Set Account digits.
         * @param digits the Account digits.
         */
        void setDigits(int digits) {
            this.digits = digits;
        }

        /**
         * Set Account secret.
         * @param secret the Account secret.
         */
        void setSecret(String secret) {
            this.secret = secret;
        }

        /**
         * Get Account secret.
         * @return the Account secret.
         */
        String getSecret() {
            return secret;
        }

        /**
         * Set Account period.
         * @param period the Account period.
         */
        void setPeriod(int period) {
            this.period = period;
        }

        /**
         * Get Account type.
         * @return the Account type.
         */
        public int getType() {
            return type;
        }

        /**
         * Get Account digits.
         * @return the Account digits.
         */
        public int getDigits() {
            return digits;
        }

        /**
         * Get Account period.
         * @return the Account period.
         */
        public int getPeriod() {
            return period;
        }

        /**
         * Get Account ID.
         * @return the Account ID.
         */
        public int getId() {
            return id;
        }

        /**
         * Is IssuerDecoded.
         * @return true if isIssuerDecoded, false otherwise.
         */
        public boolean isIssuerDecoded() {
            return issuerDecoded;
        }

    }

    /**
     * Returns 0 on success. Returns -5 for a non-otpauth URI or any parse failure, -3 for a
     * malformed URL or failed write, -4 for a non-totp host, and -2 for an undecodable or empty
     * secret.
     */
    @Override
    public int parseUri(String uri, NamedImpl accountName) {

        ParsedAccount account = new ParsedAccount();

        // A null uri throws NullPointerException here, because this check is outside the try
        // blocks.
        if (!uri.contains("otpauth://"))
                return -5;

        URL url;

        try {
            // Swapping the scheme for http lets java.net.URL split host, path and query.
            uri = uri.replaceFirst("otpauth://", "http://");
            url = new URL(uri);
        } catch (Exception e) {
            e.printStackTrace();
            return -3;
        }
        try {
            // The host holds the OTP type; any host other than totp gives -4.
            if (!url.getHost().equals("totp"))
                return -4;
            // Drops the leading slash and decodes only %40, %20 and %3A. For example,
            // "/Site%3Aname%40host" becomes "Site:name@host".
            String label = url.getPath()

                    .substring(1)
                    .replace("%40", "@")
                    .replace("%20", " ")
                    .replace("%3A", ":");

            Map<String, String> map = QueryParser.parse(url.getQuery());
            String issuer = map.get("issuer");
            String secret = map.get("secret");

            // A secret that fails to decode throws here, and the catch below returns -5. Providers
            // use the decoded length to test for 10-byte secrets.
            int secretLength = Base32.decode(secret).length;

            // The first match wins, so issuer checks listed earlier take precedence. BaseProvider
            // guarantees that currentProvider is never null after the loop.
            ArrayList<ProviderInfo> providers = new ArrayList<ProviderInfo>();

            providers.add(new TeamViewerProvider());
            providers.add(new DropboxProvider());
            providers.add(new GoogleProvider());
            providers.add(new FacebookProvider());
            providers.add(new WordPressProvider());
            providers.add(new AmazonProvider());
            providers.add(new DreamHostProvider());
            providers.add(new MicrosoftProvider());
            providers.add(new CompraSeguraProvider());


            // Unknown provider(must be the latest provider to check)
            providers.add(new BaseProvider());

            ProviderInfo currentProvider = null;

            StringBuffer labelResult = null;

            for (int i = 0; i < providers.size(); i++) {

                ProviderInfo provider = providers.get(i);
                StringBuffer providerName = new StringBuffer();


                // A fresh buffer each pass means only the matching provider's output survives the
                // loop.
                labelResult = new StringBuffer();

                // providerName receives the provider name and labelResult the account label, as
                // ProviderInfo.matches documents.
                if (provider.matches(label, issuer, secretLength, providerName, labelResult)) {
                    // Pushing i past the size ends the loop before labelResult is replaced by a
                    // later provider.
                    i = providers.size() + 1000;

                    currentProvider = provider;
                }
            }

            account.setLabel(labelResult.toString());
            // Fallback accounts keep the URI issuer, URL-decoded as UTF-8; recognized providers
            // use their fixed name.
            account.setIssuer((currentProvider.getId() == 100) ?
                    URLDecoder.decode(issuer, "UTF-8") : currentProvider.getName());
            // The type is the provider id, which is the key used by ProviderNames and ProviderIds.
            account.setType(currentProvider.getId());
            account.setSecret(secret);

            // Issuer is URL-decoded only for the unknown provider
            account.setIssuerDecoded(currentProvider.getId() == 100);
            account.setVersion(currentProvider.getVersion());
            account.setDigits(currentProvider.getDigits());
            account.setPeriod(currentProvider.getPeriod());

        } catch (Exception e) {

            return -5;
        }
        // This runs after the catch, so a secret that decodes to zero bytes gives -2, not -5.
        if (validateSecret(account.getType(), account.getSecret()) != 0) {

            return -2;
        }
        // The same -3 is returned for a malformed URL above.
        if (writeAccount(account, accountName) != 0) {

            return -3;
        }
        return 0;
    }
}
