/*
 * Changeable holder for one field of a QR-code transaction: its code, size, type, title, text and
 * a numeric value, each read and written through plain accessors.
 */
package com.ralronia.mobile200.model.qrcode;

public class SMQ_CampoSS {

	/**
	 * The -1 defaults on code, size and type show a field not yet filled, while the value starts
	 * at 0.
	 */
	private int codigoCampo = -1;
	private int tamanho = -1;
	private int tipo = -1;
	private String titulo= "";
	private String texto = "";
	private long valor;
	
	
	public int getCodigoCampo() {
		return codigoCampo;
	}
	public int getTamanho() {
		return tamanho;
	}
	public String getTexto() {
		return texto;
	}
	public int getTipo() {
		return tipo;
	}
	public String getTitulo() {
		return titulo;
	}	
	
	public long getValor() {
		return valor;
	}
	public void setCodigoCampo(int codigoCampo) {
		this.codigoCampo = codigoCampo;
	}
	public void setTamanho(int tamanho) {
		this.tamanho = tamanho;
	}
	public void setTexto(String texto) {
		this.texto = texto;
	}
	public void setTipo(int tipo) {
		this.tipo = tipo;
	}
	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}
	
	public void setValor(long valor) {
		this.valor = valor;
	}
	
	/**
	 * This debug text leaves out the field code and prints size, type and value as numbers.
	 */
	public String toString() {
		return "campo -> campoTitulo["+
				titulo+"] campoTexto["+texto+"] "+
				" campoSize["+tamanho+"] campoTipo["+tipo+"] campoValor["+valor+"]";
	}
}
