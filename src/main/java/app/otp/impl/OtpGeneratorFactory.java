package app.otp.impl;

import app.otp.spi.OtpGenerator;

public class OtpGeneratorFactory {

    /**
     * Cria uma nova instãncia do Gerador OTP
     *
     * @return An instance of the OTP code generator.
     */
    public OtpGenerator create() {
        // Each call returns a new HMAC-based generator that has no key yet.
        return new HmacOtpGenerator();
    }
}
