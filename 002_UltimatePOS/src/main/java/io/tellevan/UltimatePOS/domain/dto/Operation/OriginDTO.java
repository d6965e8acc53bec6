/*
 * Three independent boolean flags, all false by default; nothing keeps them exclusive, so any
 * combination can be set, including all three or none.
 */
package io.tellevan.UltimatePOS.domain.dto.Operation;

public class OriginDTO {

	private boolean WEB = false;
	private boolean LOCALWEB = false;
	private boolean MOVIL = false;

	public boolean isWEB() {
		return WEB;
	}

	public void setWEB(boolean wEB) {
		WEB = wEB;
	}

	public boolean isLOCALWEB() {
		return LOCALWEB;
	}

	public void setLOCALWEB(boolean lOCALWEB) {
		LOCALWEB = lOCALWEB;
	}

	public boolean isMOVIL() {
		return MOVIL;
	}

	public void setMOVIL(boolean mOVIL) {
		MOVIL = mOVIL;
	}

}
