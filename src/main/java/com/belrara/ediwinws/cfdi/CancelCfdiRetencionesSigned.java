/*
 * Command-line entry point that cancels withholding receipts by sending a cancellation file the
 * client has already signed. It reuses the flow of CancelCfdiSigned: parse arguments, log them
 * without wsPass, verify, validate, then call cancelCfdiSigned. The only differences are receipt
 * type 2 and its own help text. Because the inherited cancelCfdiSigned sends any type other than 1
 * to the withholdings service call, setting type 2 is what routes the request.
 */
package com.belrara.ediwinws.cfdi;

import com.belrara.ediwinws.cfdi.client.CfdiException;
import com.belrara.ediwinws.cfdi.utils.GestorLogs;

import java.util.Properties;

public class CancelCfdiRetencionesSigned extends CancelCfdiSigned{

	/**
	 * Sets receipt type 2 after super(); in cancelCfdiSigned any type other than 1 calls
	 * cancelCfdiRetencionesSigned on the web service client.
	 */
	public CancelCfdiRetencionesSigned() throws CfdiException {
		super();
		// Tipo de comprobante: retenciones
		setCfdiType(2);
	}

	/**
	 * Metodo con el que se inicia la aplicacion
	 * @param args Parametros
	 */
	public static void main(String[] args) {
		// Kept null until construction succeeds, so the catch block can choose between showing
		// help and printing the raw error.
		CancelCfdiRetencionesSigned client = null;
		try {
			client = new CancelCfdiRetencionesSigned();
			client.addArguments(args);

			// La contraseña no se incluye en el log
			Properties logProperties=(Properties)client.getProperties().clone();
			// Only wsPass is dropped from the logged copy, because this variant takes no
			// certificate password option.
			logProperties.remove("wsPass");
			GestorLogs.debug(CancelCfdiRetencionesSigned.class, "main", "Parametros: "+logProperties.toString());

			// Verificar las propiedades insertadas en la llamada o leidas del fichero de conf.
			if (client.verifyProperties()) {

				// Validation fills the fileNameCancel property, and cancelCfdiSigned reads that
				// property, so this order is required.
				if (client.validaDatos()) {
					// Calls the inherited method, which reads the signed file, calls the service,
					// and writes the result file to outputDir.
					client.cancelCfdiSigned();

					GestorLogs.info(CancelCfdiRetencionesSigned.class, "main", "Comprobantes cancelados.");
					System.out.println("Ejecucion terminada.");
				}
				else {
					GestorLogs.error(CancelCfdiRetencionesSigned.class, "main", "Los datos de la aplicacion no han sido validados.");
					client.showHelp();
				}
			}
			else {
				GestorLogs.error(CancelCfdiRetencionesSigned.class, "main", "Las propiedades de la aplicacion no han sido verificadas.");
				client.showHelp();
			}
		}
		catch(CfdiException CFDIe) {
			GestorLogs.error(CancelCfdiRetencionesSigned.class, "main", CFDIe.getTextCode());
			GestorLogs.error(CancelCfdiRetencionesSigned.class, "main", CFDIe.getText());
			System.out.println(CFDIe.getTextCode());
			System.out.println(CFDIe.getText());

			// Codes at or below ERROR_PARAMETROS, such as a missing signed file found during
			// verification, also print the usage text.
			if (CFDIe.getCod() <=CfdiException.ERROR_PARAMETROS) {
				if (client!=null) {
					System.out.println();
					client.showHelp();
				}
				else {
					GestorLogs.error(CancelCfdiRetencionesSigned.class, "main", "Error al ejecutar la aplicaci\u00f3n: "+CFDIe.getMessage());					
					System.out.println("Se ha producido un error al ejecutar la aplicacion: "+CFDIe.getMessage());
				}
			}
		}

		GestorLogs.debug(CancelCfdiRetencionesSigned.class, "main","end");
	}

	@Override
	public void showHelp() {
		// Prints usage for the signed withholdings variant; the signed file is described under
		// "Datos" as the positional argument.
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("CancelCfdiRetencionesSigned: ");
		buffer.append("Cancela los comprobante fiscales digitales de retenciones en el servicio CFDi de Belrara."); buffer.append("\n");
		buffer.append("Cancela los comprobantes fiscales digitales de retenciones indicados a trav\u00e9s de los datos de la cancelaci\u00f3n firmada por el cliente.");buffer.append("\n");
		buffer.append("Modo de empleo: ");

		buffer.append("CancelCfdiSigned ");
		buffer.append("[{-").append('w').append(", --").append("wsUrl").append("} url] ");
		buffer.append("[{-").append('u').append(", --").append("wsUser").append("} usuario] ");
		buffer.append("[{-").append('p').append(", --").append("wsPass").append("} password ] ");
		buffer.append("[{-").append('h').append(", --").append("help").append("}] ");
		buffer.append("[{-").append('i').append(", --").append("inputDir").append("} inDir] ");
		buffer.append("[{-").append('o').append(", --").append("outputDir").append("} outDir] ");
		buffer.append("[{-").append('l').append(", --").append("logTime").append("} logTime] ");
		buffer.append("uuids");buffer.append("\n");
		buffer.append("");buffer.append("\n");

		buffer.append("Parametros:");buffer.append("\n");

		buffer.append("-").append('w').append(", --").append("wsUrl").append(": Url de acceso al servicio.").append("\n");
		buffer.append("-").append('u').append(", --").append("wsUser").append(": Nombre de usuario").append("\n");
		buffer.append("-").append('p').append(", --").append("wsPass").append(": Password").append("\n");
		buffer.append("-").append('i').append(", --").append("inputDir").append(": Directorio donde se encuentra el fichero de la cancelaci\u00f3n firmado para la peticion de cancelacion.").append("\n");
		buffer.append("-").append('o').append(", --").append("outputDir").append(": Directorio de salida para la respuesta de la peticion de cancelacion.").append("\n");
		buffer.append("-").append('h').append(", --").append("help").append(": Muestra la ayuda.").append("\n");
		buffer.append("-").append('l').append(", --").append("logTime").append(": Muestra en el fichero de log los tiempos de ejecuci\u00f3n del servicio.").append("\n");
		buffer.append("");buffer.append("\n");

		buffer.append("Datos:");buffer.append("\n");
		// Labels the positional data with the property key under which addArguments stores the
		// first remaining argument.
		buffer.append(PROPERTIES_FILE_CANCEL).append(": ");
		buffer.append("Fichero con los datos de la cancelaci\u00f3n que se enviar\u00e1 al servicio. Estar\u00e1 previamente firmado por el cliente. Puede contener la ruta completa junto con el nombre del fichero. En este caso, el directorio de entrada no se tiene en cuenta.");
		buffer.append("\n");
		buffer.append("");buffer.append("\n");

		String help = buffer.toString();
		
		System.out.println(help);

	}

}
