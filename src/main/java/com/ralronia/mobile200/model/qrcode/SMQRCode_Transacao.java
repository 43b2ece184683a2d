/*
 * Abstract base for a QR-code transaction: a changeable title plus a signature-standard flag that
 * starts false.
 */
package com.ralronia.mobile200.model.qrcode;

public abstract class SMQRCode_Transacao{

	private String titulo = null;
	private boolean assinaturaPadraoNovo = false;
	
	public SMQRCode_Transacao(String titulo){
		this.titulo = titulo;
	}
	
	public String getTitulo() {
		return titulo;
	}

	public boolean isAssinaturaPadraoNovo() {
		return assinaturaPadraoNovo;
	}
	/**
	 * Protected, so only subclasses and this package can change the flag.
	 */
	protected void setAssinaturaPadraoNovo(boolean assinaturaPadraoNovo) {
		this.assinaturaPadraoNovo = assinaturaPadraoNovo;
	}
	
	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	
}
