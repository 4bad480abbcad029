package com.belrara.ediwinws.cfdi.client;

/**
 * Checked exception with a numeric code from the constants below and a text. getText() gives the
 * message the exception was built with.
 */
public class CfdiException extends Exception {
	
	/**
	 * Constante para error desconocido
	 */
	public static final int ERROR_DESCONOCIDO = -1;
	/**
	 * Constante para error al inicializar el sistema de logs
	 */
	public static final int ERROR_LOG4J = 1;
	/**
	 * Constante para error al inicializar el sistema de propiedades
	 */
	public static final int ERROR_PROPERTIES = 2;
	/**
	 * Constante para error en la invocación del proceso por parámetros.
	 */
	public static final int ERROR_PARAMETROS = 3;
	/**
	 * Constante para error al invocar el proceso
	 */
	public static final int ERROR_PROCESO = 4;
	/**
	 * Constante para error al invocar al servicio getCfdi
	 */
	public static final int ERROR_GET_CFDI = 5;
	/**
	 * Constante para error al invocar al servicio cancelCfdi
	 */
	public static final int ERROR_CANCEL_CFDI = 6;
	

	protected int Cod;
	protected String Text;

	/**
	 * Without arguments the code is ERROR_DESCONOCIDO and the text is "", not null.
	 */
	public CfdiException() {
		super();
		setCod(ERROR_DESCONOCIDO);
		setText("");
	}

	/**
	 * Construye una nueva instancia de CfdiException.
	 * 
	 * @param message
	 *            Texto del mensaje de la excepción.
	 */
	public CfdiException(String message) {
		super(message);
		setCod(ERROR_DESCONOCIDO);
		setText(message);
	}

	/**
	 * The code is stored as given and is not checked against the constants, so getTextCode may
	 * fall back to "ERROR".
	 */
	public CfdiException(int cod, String message) {
		super(message);
		setCod(cod);
		setText(message);
	}
	
	/**
	 * Obtiene el código de error.
	 * 
	 * @return int Código del error.
	 */
	public int getCod() {
		return Cod;
	}

	/**
	 * Establece El código de error.
	 * 
	 * @param cod
	 *            Código de error.
	 */
	private void setCod(int cod) {
		Cod = cod;
	}

	/**
	 * Obtiene el texto del mensaje de la excepción.
	 * 
	 * @return String Texto del mensaje de la excepción.
	 */
	public String getText() {
		return Text;
	}

	private void setText(String text) {
		this.Text = text;
	}

	/**
	 * Obtiene un mensaje de la excepción a partir del código de error informado
	 * en la excepción.
	 * 
	 * @return String Texto con el mensaje correspondiente al código de error
	 *         informado en la excepción.
	 */
	public String getTextCode() {
		return getTextCode(getCod());
	}

	/**
	 * Obtiene el texto explicativo del mensaje de la excepción a partir del
	 * código de error.
	 * 
	 * @param cod
	 *            Código del error.
	 * @return String Texto explicativo del mensaje de la excepción a partir del
	 *         código de error.
	 */
	public static String getTextCode(int cod) {
		String s = "ERROR";
		switch (cod) {
		case ERROR_DESCONOCIDO:{
			s = "Error desconocido.";
			break;
		}
		case ERROR_LOG4J:{
			s = "No ha sido posible inicializar el sistema de logs del cliente.";
			break;
		}
		case ERROR_PROPERTIES:{
			s = "No ha sido posible cargar el fichero de propiedades del cliente.";
			break;
		}
		case ERROR_PARAMETROS: {
			s = "Error en los parametros necesarios para invocar el servicio.";
			break;
		}
		case ERROR_PROCESO: {
			s = "Se ha producido un error al invocar el servicio.";
			break;
		}
		case ERROR_GET_CFDI: {
			s = "Se ha producido un error al invocar el servicio de timbrado de comprobantes.";
			break;
		}
		case ERROR_CANCEL_CFDI: {
			s = "Se ha producido un error al invocar el servicio de cancelaci\u00f3n de comprobantes.";
			break;
		}
		}

		return s;

	}
}
