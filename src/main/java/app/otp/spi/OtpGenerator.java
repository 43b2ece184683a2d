package app.otp.spi;

import app.otp.impl.OtpException;

/**
 * Interface OTP para geração do código de acesso.
 *
 */
public interface OtpGenerator {

    /**
     * Gera um código OTP. O código gerado terá um número de caracteres igual
     * a <i>digits</i>.
     *
     * @param digits O número de dígitos do código a ser gerado.
     * @param period The time period of the OTP code (TOTP).
     * @param timeOffset The time offset of the OTP code (regarding the common
     * time used).
     * @return O código gerado.
     */
    String generate(int digits, int period, int timeOffset);

    /**
     * Atualiza a chave do Gerador.
     *
     * @param bytes A chave pra o gerador.
     * @throws OtpException in case of failure
     */
    void setKey(byte[] bytes) throws OtpException;
}
