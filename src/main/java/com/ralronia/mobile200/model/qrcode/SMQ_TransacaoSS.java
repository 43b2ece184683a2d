/*
 * QR-code transaction with an ordered, growable list of fields, an optional array of values and a
 * transaction code that starts at -1.
 */
package com.ralronia.mobile200.model.qrcode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SMQ_TransacaoSS extends SMQRCode_Transacao {

	/**
	 * Raw list, filled in insertion order by addCampo; getCampos returns this same list object, so
	 * changes made by callers show here.
	 */
	private List campos = null; 
	private long[] valores;
	private int codigoTransacao = -1; 
	  
	
	public SMQ_TransacaoSS(String titulo){
		super(titulo);
		campos = new ArrayList();
		setAssinaturaPadraoNovo(false);
	}
	
	public void addCampo(SMQ_CampoSS campo){
		campos.add(campo);
	}
	
	public List getCampos() {
		return campos;
	}
	

	public int getCodigoTransacao() {
		return codigoTransacao;
	}


	public int getNumeroCampos() {
		if(campos!=null){
			return campos.size();
		}
		return 0;
	}
	

	public long[] getValores() {
		return valores;
	}
	

	public void setCodigoTransacao(int codigoTransacao) {
		this.codigoTransacao = codigoTransacao;
	}
	
	public void setValores(long[] valores) {
		this.valores = valores;
	}

	/**
	 * super.toString() falls through to Object's, as the base class defines none, and an unset
	 * valores prints as null.
	 */
	public String toString() {
		return super.toString()+				
			   " NumeroCampos["+getNumeroCampos()+"]"+
			   " valores["+Arrays.toString(valores)+"]";
	}
	
}
