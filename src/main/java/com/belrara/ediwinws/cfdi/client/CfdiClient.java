package com.belrara.ediwinws.cfdi.client;

import com.belrara.ediwinws.cfdi.utils.GestorLogs;
import com.belrara.ediwinws.cfdi.utils.StringUtils;
import com.belrara.ediwinws.service.cfdi.CFDiException;
import com.belrara.ediwinws.service.cfdi.CFDiProxy;
import com.belrara.ediwinws.service.cfdi.CancelaResponse;

import org.apache.axis.AxisProperties;

/**
 * Client for the CFDi web service. Every call goes through one proxy built in the constructor, and
 * service errors are rethrown as CfdiException.
 */
public class CfdiClient {
	
	/**
	 * Objeto que hace la llamada al servicio.
	 */
	private CFDiProxy service;
	
	/**
	 * Constructor de la clase CfdiClient. Crea el objeto que hace la llamada al servicio.
	 * @throws CfdiException En el caso de que no exista el fichero de configuración o que se hayan producido errores en la lectura del mismo.
	 */
	public CfdiClient() throws CfdiException {
		this(null);
	}
	
	/**
	 * Constructor de la clase CfdiClient. Crea el objeto que hace la llamada al servicio.
	 * @param wsUrl URL del servicio a invocar.
	 * @throws CfdiException En el caso de que no exista el fichero de configuración o que se hayan producido errores en la lectura del mismo.
	 */
	public CfdiClient(String wsUrl) throws CfdiException {
		super();
		service = getService(wsUrl);
		if ((service.getEndpoint()).toUpperCase().startsWith("HTTPS://")) {
			initSSL();
		}
	}
	
	/**
	 * Crea el proxy para hacer la llamada al servicio.
	 * @param wsUrl URL del WebService a invocar.
	 * @return El proxy que se usará para invocar el Web Service.
	 */
	protected CFDiProxy getService(String wsUrl) {
		GestorLogs.debug(this, "Get Service", "start");
		CFDiProxy server = new CFDiProxy();
		if (wsUrl != null) {
			server.setEndpoint(wsUrl);
		}
		GestorLogs.debug(this, "Get Service", "end");
		return server;
	}
	
	/**
	 * Sets a static Axis property, so it applies to every Axis client in the JVM, not just this
	 * instance.
	 */
	private void initSSL(){
		try{
			    AxisProperties.setProperty("axis.socketSecureFactory", "org.apache.axis.components.net.JSSESocketFactory");
			    GestorLogs.info(this, "Init SSL", "Propiedades de las conexiones SSL modificadas.");
			}catch(Throwable t){
				GestorLogs.error(this, "Init SSL", "Error al modificar las propiedades de las conexiones SSL: "+t.toString());
			}
	}
	
	// --------------------------------------------------------
	
	/**
	 * Demanda el timbrado y creación del CFDi a partir del fichero que se le pasa. En el java en formato zip pasado.
	 * @param usuario Nombre de usuario registrado para usar el web service
	 * @param pass Contraseña del usuario para acceder al web service.
	 * @param ficheroCompCfdi Fichero java en formato xml comprimido en formato zip.
	 * @return Fichero CFDi en java en formato zip listo para enviar a las partes.
	 * @throws CfdiException 
	 */
	public byte[] getCfdi(String usuario, String pass, byte[] ficheroCompCfdi) throws CfdiException {
		GestorLogs.info(this, "Get Cfdi", "start");
		boolean test = false;
		boolean timbre = false;
		byte[] timbreBytes = getCfdi(usuario, pass, ficheroCompCfdi, test, timbre);
		
		GestorLogs.info(this, "Get Cfdi", "end");
		return timbreBytes;
	}
	
	/**
	 * Demanda el timbrado y creación del CFDi a partir del fichero que se le pasa. Modo test.
	 * @param usuario Nombre de usuario registrado para usar el web service
	 * @param pass Contraseña del usuario para acceder al web service.
	 * @param ficheroCompCfdi Fichero java en formato xml comprimido en formato zip.
	 * @return Fichero CFDi en java en formato zip listo para enviar a las partes.
	 * @throws CfdiException 
	 */
	public byte[] getCfdiTest(String usuario, String pass, byte[] ficheroCompCfdi) throws CfdiException {
		GestorLogs.info(this, "Get Cfdi Test", "start");
		boolean test = true;
		boolean timbre = false;
		byte[] timbreBytes = getCfdi(usuario, pass, ficheroCompCfdi, test, timbre);
		
		GestorLogs.info(this, "Get Cfdi Test", "end");
		return timbreBytes;
	}
	
	/**
	 * Demanda el timbrado y creación del TIMBRE del CFDi a partir del fichero que se le pasa. En el java en formato zip pasado.
	 * @param usuario Nombre de usuario registrado para usar el web service
	 * @param pass Contraseña del usuario para acceder al web service.
	 * @param ficheroCompCfdi Fichero java en formato xml comprimido en formato zip.
	 * @return Fichero CFDi en java en formato zip listo para enviar a las partes.
	 * @throws CfdiException 
	 */
	public byte[] getTimbreCfdi(String usuario, String pass, byte[] ficheroCompCfdi) throws CfdiException {
		GestorLogs.info(this, "Get Timbre Cfdi", "start");
		boolean test = false;
		boolean timbre = true;
		byte[] timbreBytes = getCfdi(usuario, pass, ficheroCompCfdi, test, timbre);
		
		GestorLogs.info(this, "Get Timbre Cfdi", "end");
		return timbreBytes;
	}
	
	/**
	 * Demanda el timbrado y creación del TIMBRE del CFDi a partir del fichero que se le pasa. En el java en formato zip pasado. Modo test.
	 * @param usuario Nombre de usuario registrado para usar el web service
	 * @param pass Contraseña del usuario para acceder al web service.
	 * @param ficheroCompCfdi Fichero java en formato xml comprimido en formato zip.
	 * @return Fichero CFDi en java en formato zip listo para enviar a las partes.
	 * @throws CfdiException 
	 */
	public byte[] getTimbreCfdiTest(String usuario, String pass, byte[] ficheroCompCfdi) throws CfdiException {
		GestorLogs.info(this, "Get Timbre Cfdi Test", "start");
		boolean test = true;
		boolean timbre = true;
		byte[] timbreBytes = getCfdi(usuario, pass, ficheroCompCfdi, test, timbre);
		
		GestorLogs.info(this, "Get Timbre Cfdi Test", "end");
		return timbreBytes;
	}
	
	/**
	 * Demanda el timbrado y creación del CFDi o del TIMBRE del CFDi a partir del fichero que se le pasa. En el java en formato zip pasado.
	 * Puede pasarse modo test o no test.
	 * @param usuario Nombre de usuario registrado para usar el web service
	 * @param pass Contraseña del usuario para acceder al web service.
	 * @param ficheroCompCfdi Fichero java en formato xml comprimido en formato zip.
	 * @param test mode Test? (true|false).
	 * @param timbre Para timbrar o para generar el CFDi completo.
	 * @return Fichero CFDi en java en formato zip listo para enviar a las partes.
	 * @throws CfdiException 
	 */
	private byte[] getCfdi(String usuario, String pass, byte[] ficheroCompCfdi, boolean test, boolean timbre) throws CfdiException {
		GestorLogs.debug(this, "Get Cfdi", "User: "+usuario+"; Pass: ****; Test: "+test+"; timbre: "+timbre);
		String textoError = "";
		byte[] fichero = null;
		try {
			if (test) {
				if (timbre) {
					fichero = service.getTimbreCfdiTest(usuario, pass, ficheroCompCfdi);
				} else {
					fichero = service.getCfdiTest(usuario, pass, ficheroCompCfdi);
				}
			} else {
				if (timbre) {
					fichero = service.getTimbreCfdi(usuario, pass, ficheroCompCfdi);
				} else {
					fichero = service.getCfdi(usuario, pass, ficheroCompCfdi);
				}
			}
		} catch (CFDiException CFDIe) {
			textoError = CFDIe.getText();
			GestorLogs.error(this, "Get Cfdi", "Test: "+test+"; timbre: "+timbre+"; Error: " + textoError);
		} catch (Exception Re) {
			textoError = Re.toString();
			GestorLogs.error(this, "Get Cfdi", "Test: "+test+"; timbre: "+timbre+"; Error: " + textoError);
		}
		
		// A null or empty reply counts as failure even without an exception. In that case the
		// exception text is "".
		if (fichero == null || fichero.length == 0) {
			throw new CfdiException(CfdiException.ERROR_GET_CFDI, textoError);
		}
		
		GestorLogs.debug(this, "Get Cfdi", "User: "+usuario+"; Pass: ****; Test: "+test+"; timbre: "+timbre);
		return fichero;
	}
	
	// --------------------------------------------------------
	
	/**
	 * Demanda cancelar los CFDis que se pasan en la lista.
	 * @param usuario Nombre de usuario registrado para usar el web service.
	 * @param pass Contraseña del usuario para acceder al web service.
	 * @param rfcEmisor RFC del EMISOR de los CFDis.
	 * @param uuids Lista de los CFDis que se quieren cancelar.
	 * @param pfx Fichero pfx que contiene el certificado y la clave privada del EMISOR.
	 * @param password Contraseña del fichero pfx.
	 * @return Objeto CancelaResponse conteniendo las respuestas del WebService ante la petición de canelación.
	 */
	public CancelaResponse cancelCfdi(String usuario, String pass, String rfcEmisor, String[] uuids, byte[] pfx, String password) throws CfdiException {
		GestorLogs.debug(this, "Cancel Cfdi", "User: "+usuario+"; Pass: ****; Rfc: "+rfcEmisor.length()+" bytes; UuidList: "+StringUtils.getListaCadenas(uuids, ",")+"; Pfx: ****; PfxPassword: ****");
		String textoError = "";
		CancelaResponse response = null;
		
		try {
			response = service.cancelaCFDi(usuario, pass, rfcEmisor, uuids, pfx, password);
		} catch (CFDiException CFDIe) {
			textoError = CFDIe.getText();
			GestorLogs.error(this, "Cancel Cfdi", "Error: " + textoError);
		} catch (Exception Re) {
			textoError = Re.toString();
			GestorLogs.error(this, "cancel Cfdi", "Error: " + textoError);
		}
		
		// Every failure, including a reply with an empty ack, ends as ERROR_CANCEL_CFDI carrying
		// the last error text, or "" if there was none.
		if (response == null || response.getAck().equals("")) {
			throw new CfdiException(CfdiException.ERROR_CANCEL_CFDI, textoError);
		}
		
		
		GestorLogs.debug(this, "Cancel Cfdi", "Cancelacion terminada: uuids cancelados: "+StringUtils.getListaCadenas(response.getUuids(),",")+"; Ack: "+response.getAck());
		return response;
	}

	
	/**
	 * Demanda cancelar los CFDis de facturas indicados en la cancelación firmada por el cliente.
	 * @param usuario Nombre de usuario registrado para usar el web service.
	 * @param pass Contraseña del usuario para acceder al web service.
	 * @param cancelacion Fichero con los datos de la cancelación firmado por el cliente.
	 * @return Objeto CancelaResponse conteniendo las respuestas del WebService ante la petición de canelación.
	 * @throws CfdiException 
	 */
	public CancelaResponse cancelCfdiSigned(String usuario, String pass, byte[] cancelacion) throws CfdiException {
		GestorLogs.info(this, "Cancel Cfdi Signed", "start");
		CancelaResponse response = cancelCfdiSigned(usuario, pass, cancelacion, false);
		
		GestorLogs.info(this, "Cancel Cfdi Signed", "end");
		return response;
	}
	
	/**
	 * Demanda cancelar los CFDis de retenciones indicados en la cancelación firmada por el cliente.
	 * @param usuario Nombre de usuario registrado para usar el web service.
	 * @param pass Contraseña del usuario para acceder al web service.
	 * @param cancelacion Fichero con los datos de la cancelación firmado por el cliente.
	 * @return Objeto CancelaResponse conteniendo las respuestas del WebService ante la petición de canelación.
	 * @throws CfdiException 
	 */
	public CancelaResponse cancelCfdiRetencionesSigned(String usuario, String pass, byte[] cancelacion) throws CfdiException {
		GestorLogs.info(this, "Cancel Cfdi Retenciones Signed", "start");
		CancelaResponse response = cancelCfdiSigned(usuario, pass, cancelacion, true);
		
		GestorLogs.info(this, "Cancel Cfdi Retenciones Signed", "end");
		return response;
	}
	
	/**
	 * Demanda cancelar los CFDis de facturas o de retenciones indicados en la cancelación firmada por el cliente.
	 * @param usuario Nombre de usuario registrado para usar el web service.
	 * @param pass Contraseña del usuario para acceder al web service.
	 * @param cancelacion Fichero con los datos de la cancelación firmado por el cliente.
	 * @param retenciones Para cancelar retenciones o facturas.
	 * @return Objeto CancelaResponse conteniendo las respuestas del WebService ante la petición de canelación.
	 * @throws CfdiException 
	 */
	private CancelaResponse cancelCfdiSigned(String usuario, String pass, byte[] cancelacion, boolean retenciones) throws CfdiException {
		GestorLogs.debug(this, "Cancel Cfdi Signed", "User: "+usuario+"; Pass: ****; Retenciones: "+retenciones);
		String textoError = "";
		CancelaResponse response = null;
		
		try {
			if (retenciones) {
				response = service.cancelaCFDiRetencionesSigned(usuario, pass, cancelacion);
			} else {
				response = service.cancelaCFDiSigned(usuario, pass, cancelacion);
			}
		} catch (CFDiException CFDIe) {
			textoError = CFDIe.getText();
			GestorLogs.error(this, "Cancel Cfdi Signed", "Retenciones: "+retenciones+"; Error: " + textoError);
		} catch (Exception Re) {
			textoError = Re.toString();
			GestorLogs.error(this, "Cancel Cfdi Signed", "Retenciones: "+retenciones+"; Error: " + textoError);
		}
		
		if (response == null || response.getAck().equals("")) {
			throw new CfdiException(CfdiException.ERROR_CANCEL_CFDI, textoError);
		}
		
		GestorLogs.debug(this, "Cancel Cfdi Signed", "Cancelacion terminada: uuids cancelados: "+StringUtils.getListaCadenas(response.getUuids(),",")+"; Ack: "+response.getAck());
		return response;
	}
	
	// --------------------------------------------------------
	
	/**
	 * Demanda los ACKs de los CFDis timbrados que se pasan en la lista.
	 * @param usuario Nombre de usuario registrado para usar el web service.
	 * @param pass Contraseña del usuario para acceder al web service.
	 * @param uuids Lista de los CFDis de los que se quieren los ACKs.
	 * @return Ficheros de los ACKs en formato zip.
	 * @throws CfdiException 
	 */
	public byte[] getCfdiAck(String usuario, String pass, String[] uuids) throws CfdiException {
		GestorLogs.info(this, "Get Cfdi Ack", "start");
		byte[] acks = getCfdiUuids(usuario, pass, null, uuids, true);
		
		GestorLogs.info(this, "Get Cfdi Ack", "end");
		return acks;
	}
	
	/**
	 * Demanda los CFDis timbrados del EMISOR que se pasan en la lista.
	 * @param usuario Nombre de usuario registrado para usar el web service.
	 * @param pass Contraseña del usuario para acceder al web service.
	 * @param rfcEmisor RFC del EMISOR de los CFDis.
	 * @param uuids Lista de los CFDis que se quieren recuperar.
	 * @return Ficheros de los CFDis en formato zip.
	 * @throws CfdiException 
	 */
	public byte[] getCfdiFromUUID(String usuario, String pass, String rfcEmisor, String[] uuids) throws CfdiException {
		GestorLogs.info(this, "Get Cfdi From UUID", "start");
		byte[] cfdis = getCfdiUuids(usuario, pass, rfcEmisor, uuids, false);
		
		GestorLogs.info(this, "Get Cfdi From UUID", "end");
		return cfdis;
	}
	
	/**
	 * Demanda los ACKs o los CFDis timbrados que se pasan en la lista.
	 * @param usuario Nombre de usuario registrado para usar el web service.
	 * @param pass Contraseña del usuario para acceder al web service.
	 * @param rfcEmisor RFC del EMISOR de los CFDis; no se usa para los ACKs.
	 * @param uuids Lista de los CFDis.
	 * @param ack Para obtener los ACKs o los CFDis.
	 * @return Ficheros en formato zip.
	 * @throws CfdiException 
	 */
	private byte[] getCfdiUuids(String usuario, String pass, String rfcEmisor, String[] uuids, boolean ack) throws CfdiException {
		GestorLogs.debug(this, "Get Cfdi Uuids", "User: "+usuario+"; Pass: ****; Rfc: "+rfcEmisor+"; UuidList: "+StringUtils.getListaCadenas(uuids, ",")+"; ack: "+ack);
		String textoError = "";
		byte[] fichero = null;
		try {
			if (ack) {
				fichero = service.getCfdiAck(usuario, pass, uuids);
			} else {
				fichero = service.getCfdiFromUUID(usuario, pass, rfcEmisor, uuids);
			}
		} catch (CFDiException CFDIe) {
			textoError = CFDIe.getText();
			GestorLogs.error(this, "Get Cfdi Uuids", "ack: "+ack+"; Error: " + textoError);
		} catch (Exception Re) {
			textoError = Re.toString();
			GestorLogs.error(this, "Get Cfdi Uuids", "ack: "+ack+"; Error: " + textoError);
		}
		
		if (fichero == null || fichero.length == 0) {
			throw new CfdiException(CfdiException.ERROR_GET_CFDI, textoError);
		}
		
		GestorLogs.debug(this, "Get Cfdi Uuids", "User: "+usuario+"; Pass: ****; ack: "+ack);
		return fichero;
	}
}
