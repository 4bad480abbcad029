/*
 * Command-line program that cancels receipts by sending the CFDi web service a cancellation
 * request the client has already signed. The first remaining command-line argument is stored as
 * the fileCancel property, and verifyProperties requires it. validaDatos then resolves it against
 * inputDir into fileNameCancel. Finally cancelCfdiSigned reads that file as bytes and calls the
 * invoice or withholdings service depending on the receipt type. It writes the cancelled UUIDs,
 * the acknowledgement and any service error to a new timestamped file in outputDir. main must call
 * these steps in that order, because each one relies on properties set by the one before.
 */
package com.belrara.ediwinws.cfdi;

import com.belrara.ediwinws.cfdi.client.CfdiClient;
import com.belrara.ediwinws.cfdi.client.CfdiException;
import com.belrara.ediwinws.cfdi.utils.FileUtils;
import com.belrara.ediwinws.cfdi.utils.GestorLogs;
import com.belrara.ediwinws.cfdi.utils.LogTimeUtils;
import com.belrara.ediwinws.service.cfdi.CancelaResponse;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

public class CancelCfdiSigned extends CfdiProgram{

	/**
	 * Propiedades propias del programa de cancelacion de CFDI
	 */
	protected static final String PROPERTIES_FILE_CANCEL = "fileCancel";
	/**
	 * Holds the resolved path of the signed file, set by validaDatos and read by cancelCfdiSigned.
	 */
	protected static final String PROPERTIES_FILE_NAME_CANCEL = "fileNameCancel";
	
	/**
	 * Constructor
	 * @throws CfdiException
	 */
	public CancelCfdiSigned() throws CfdiException {
		super();
	}

	/**
	 * Metodo con el que se inicia la aplicacion
	 * @param args Parametros
	 */
	public static void main(String[] args) {
		// Null until construction succeeds, so the catch block can tell whether showHelp can be
		// called.
		CancelCfdiSigned client = null;
		try {
			client = new CancelCfdiSigned();
			client.addArguments(args);

			// La contraseña no se incluye en el log
			Properties logProperties=(Properties)client.getProperties().clone();
			// Removing wsPass from a clone keeps the real credentials in the live properties for
			// the service call.
			logProperties.remove("wsPass");
			GestorLogs.debug(CancelCfdiSigned.class, "main", "Parametros: "+logProperties.toString());

			// Verificar las propiedades insertadas en la llamada o leidas del fichero de conf.
			if (client.verifyProperties()) {

				if (client.validaDatos()) {
					client.cancelCfdiSigned();

					GestorLogs.info(CancelCfdiSigned.class, "main", "Comprobantes cancelados.");
					System.out.println("Ejecucion terminada.");
				}
				else {
					GestorLogs.error(CancelCfdiSigned.class, "main", "Los datos de la aplicacion no han sido validados.");
					client.showHelp();
				}
			}
			else {
				GestorLogs.error(CancelCfdiSigned.class, "main", "Las propiedades de la aplicacion no han sido verificadas.");
				client.showHelp();
			}
		}
		catch(CfdiException CFDIe) {
			GestorLogs.error(CancelCfdiSigned.class, "main", CFDIe.getTextCode());
			GestorLogs.error(CancelCfdiSigned.class, "main", CFDIe.getText());
			System.out.println(CFDIe.getTextCode());
			System.out.println(CFDIe.getText());

			// A missing signed file reaches here as ERROR_PARAMETROS from verifyProperties, so the
			// usage text follows the error.
			if (CFDIe.getCod() <=CfdiException.ERROR_PARAMETROS) {
				if (client!=null) {
					System.out.println();
					client.showHelp();
				}
				else {
					GestorLogs.error(CancelCfdiSigned.class, "main", "Error al ejecutar la aplicaci\u00f3n: "+CFDIe.getMessage());					
					System.out.println("Se ha producido un error al ejecutar la aplicacion: "+CFDIe.getMessage());
				}
			}
		}

		GestorLogs.debug(CancelCfdiSigned.class, "main","end");
	}

	/* (non-Javadoc)
	 * @see com.belrara.ediwinws.cfdi.CfdiProgram#inicializaProperties()
	 */
	protected void inicializaProperties() {

		GestorLogs.debug(this, "Inicializa Properties", "start");		
		// The parent's defaults are loaded first, and only then is outputDir filled in if still
		// absent.
		super.inicializaProperties();

		String rutaAplicacion = FileUtils.preparaRutaDirectorio(System.getProperty("user.dir"));
		String outDir = null;

		// Directorio de salida
		outDir = getProperties().getProperty("outputDir");
		// Both null and an empty value count as unset, and the working directory is used as the
		// output directory.
		if (outDir==null || outDir.equals("")) {
			getProperties().setProperty("outputDir", rutaAplicacion);
		}

		GestorLogs.debug(this, "Inicializa Properties", "end");
	}
	
	public void addArguments(String[] args)	throws CfdiException {
		// Each option handle is kept so its parsed value can be read back after parse().
		CmdLineParser.Option user=null, pass=null,  dirIn=null, dirOut=null, wsUrl=null, help=null, logTime=null;
		CmdLineParser parser = new CmdLineParser();

		// Opciones generales donde se definen sus propiedades
		user = parser.addStringOption('u', "wsUser");
		pass = parser.addStringOption('p', "wsPass");
		dirIn = parser.addStringOption('i', "inputDir");
		dirOut = parser.addStringOption('o', "outputDir");
		wsUrl = parser.addStringOption('w', "wsUrl");
		help = parser.addBooleanOption('h', "help");
		logTime = parser.addStringOption('l', "logTime");

		// Opciones propias de este cliente
		parser.addStringOption(PROPERTIES_FILE_CANCEL);

		// Parse de los parametros
		try { 
			parser.parse(args); 
		}
		catch( CmdLineParser.OptionException Oe ) {
			String texto = "Error al procesar los parametros del cliente: ";
			GestorLogs.error(this, "Add Arguments", texto+Oe.toString());
			
			// Wraps the parser failure with code ERROR_PARAMETROS, so main prints the usage text
			// after the message.
			throw new CfdiException(CfdiException.ERROR_PARAMETROS, texto+Oe.getMessage());
		}

		// Only cancelSignValue is initialised here; the others are assigned from the parser just
		// below.
		String userValue, passValue, dirInValue, dirOutValue, wsUrlValue, cancelSignValue = "";
		Boolean helpValue, logTimeValue;

		userValue = (String)parser.getOptionValue(user);
		passValue = (String)parser.getOptionValue(pass);
		dirInValue = (String)parser.getOptionValue(dirIn);
		dirOutValue = (String)parser.getOptionValue(dirOut);
		wsUrlValue = (String)parser.getOptionValue(wsUrl);
		helpValue = (Boolean)parser.getOptionValue(help);
		logTimeValue = getBooleanOption(parser,logTime);

		// Insertar los valores en el objeto properties de la aplicacion
		insertaValorProperties("wsUser", userValue);
		insertaValorProperties("wsPass", passValue);
		insertaValorProperties("inputDir", dirInValue);
		insertaValorProperties("outputDir", dirOutValue);
		insertaValorProperties("wsUrl", wsUrlValue);
		insertaValorProperties("help", helpValue);
		insertaValorProperties("logTime", logTimeValue);

		// Valores propios del programa
		// Datos restantes : el primero es el fichero con la cancelacion firmada
		String[] otherArgs = parser.getRemainingArgs();
		// Only the first leftover argument is used as the signed file; any further leftovers are
		// ignored.
		if (otherArgs.length>0) {
			cancelSignValue = otherArgs[0];
			insertaValorProperties(PROPERTIES_FILE_CANCEL, cancelSignValue);
		}

		// If logTime was not supplied, it is stored as "false" so later reads of the flag always
		// find a value.
		if (!verifyProperty("logTime")) {
			getProperties().setProperty("logTime","false");
		}
	}

	/* (non-Javadoc)
	 * @see com.belrara.ediwinws.cfdi.CfdiProgram#verifyProperties()
	 */
	protected boolean verifyProperties() throws CfdiException {
		// The signed-file check runs only when the parent's checks pass; if it fails, the method
		// throws instead of returning false.
		boolean ok = super.verifyProperties();

		// Verificar el fichero con la cancelacion firmada
		if (ok) {
			if (!verifyProperty(PROPERTIES_FILE_CANCEL)) {
				throw new CfdiException(CfdiException.ERROR_PARAMETROS, "Falta por insertar el fichero con los datos de la cancelaci\u00f3n firmado por el usuario para la petici\u00f3n de cancelaci\u00f3n.");
			}
		}

		return ok;
	}

	@Override
	public void showHelp() {
		// Builds the usage text for the signed invoice variant in one buffer and prints it once.
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("CancelCfdiSigned: ");
		buffer.append("Cancela los comprobante fiscales digitales en el servicio CFDi de Belrara."); buffer.append("\n");
		buffer.append("Cancela los comprobantes fiscales digitales indicados a trav\u00e9s de los datos de la cancelaci\u00f3n firmada por el cliente.");buffer.append("\n");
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
		buffer.append(PROPERTIES_FILE_CANCEL).append(": ");
		buffer.append("Fichero con los datos de la cancelaci\u00f3n que se enviar\u00e1 al servicio. Estar\u00e1 previamente firmado por el cliente. Puede contener la ruta completa junto con el nombre del fichero. En este caso, el directorio de entrada no se tiene en cuenta.");
		buffer.append("\n");
		buffer.append("");buffer.append("\n");

		String help = buffer.toString();
		
		System.out.println(help);

	}

	protected boolean validaDatos() throws CfdiException {
		try {
			// inputDir may be absent, and getFilePath is given it alongside the fileCancel key to
			// build the full path.
			String inDir = getProperties().getProperty("inputDir");
			
			try {
				String cancelSignedFile = getFilePath(PROPERTIES_FILE_CANCEL, inDir);
				// Stores the resolved path under fileNameCancel; cancelCfdiSigned later opens this
				// exact value.
				getProperties().setProperty(PROPERTIES_FILE_NAME_CANCEL, cancelSignedFile);
			}
			catch(CfdiException CFDIe) {
				// The error is rethrown as ERROR_PROCESO with only its text kept, so it reports as
				// a processing failure rather than a parameter one.
				throw new CfdiException(CfdiException.ERROR_PROCESO, CFDIe.getText());
			}
		}
		catch(IOException ioE) {
			throw new CfdiException(CfdiException.ERROR_PROCESO, ioE.toString());
		}
		// The parent's validation runs only after the signed file path was resolved without an
		// exception.
		return super.validaDatos();
	}
	
	protected void cancelCfdiSigned() throws CfdiException {
		
		// The flag is read once, and the start and end timestamps below are taken only when it is
		// true.
		boolean logTime = isLogTimeEnabled();
		long tInicioLog = 0;
		long tFinLog = 0;
		long tEjecucion = 0;
		
		GestorLogs.debug(this, "Cancel Cfdi Signed", "start");

		// Leer los datos de la peticion de cancelacion
		String cancelSignedPath = getProperties().getProperty(PROPERTIES_FILE_NAME_CANCEL);
		byte[] cancelSign = null;
		// The path comes from validaDatos; without that step the property is null and the File
		// constructor throws NullPointerException.
		File f = new File(cancelSignedPath);
		
		if (f.exists()) {
			// The whole signed request is read as raw bytes and sent unchanged to the service.
			cancelSign = FileUtils.lecturaFicheroBinario(f);
			
			// Obtener los datos iniciales para la conexión con el servicio web			
			String user = getProperties().getProperty("wsUser");
			String pass = getProperties().getProperty("wsPass");
			
			if (logTime) {			
				tInicioLog = LogTimeUtils.getTime();
				GestorLogs.info(this, "cancelCfdiSigned", "["+LogTimeUtils.date2String(tInicioLog)+"] Inicio petici\u00f3n ws cancelCfdiSigned");
			}
			
			// Invocar al constructor con la ruta del ws
			String wsUrl = getProperties().getProperty("wsUrl");
			CfdiClient wsClient = new CfdiClient(wsUrl);

			// Llamada al servicio y obtener la respuesta
			CancelaResponse response = null;
			String wsError = "";
			// Any CfdiException from the call is caught and kept as text, so the result file is
			// still written even when the service fails.
			try {
				// Tipo 1: facturas; en otro caso, retenciones
				if (getCfdiType()==1) {
					response = wsClient.cancelCfdiSigned(user, pass, cancelSign);
				}
				else {
					response = wsClient.cancelCfdiRetencionesSigned(user, pass, cancelSign);
				}
			}
			catch(CfdiException CFDIe) {
				wsError = CFDIe.getText();
			}
			
			if (logTime) {
				tFinLog = LogTimeUtils.getTime();
				GestorLogs.info(this, "cancelCfdiSigned", "["+LogTimeUtils.date2String(tFinLog)+"] Fin petici\u00f3n ws cancelCfdiSigned");
				// Elapsed time is end minus start; for example, a start of 1000 and an end of 3500
				// pass 2500 to time2String.
				tEjecucion = tFinLog - tInicioLog;
				GestorLogs.info(this, "cancelCfdiSigned", "Tiempo operaci\u00f3n: "+LogTimeUtils.time2String(tEjecucion));
			}
			
			// Insertar el resultado en un fichero (<fecha>_cancelCfdiSigned[_n].txt)
			String outDir = getProperties().getProperty("outputDir");
			
			String outFileName = "";
			// The timestamp goes down to the minute, so two runs in the same minute share a base
			// name and need the suffix loop below.
			SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmm");
			String ahora = formater.format(Calendar.getInstance().getTime());			
			int outNumber = 0;
			// Tries the base name first, then adds _1, _2 and so on. If the base file and its _1
			// file exist, outNumber goes from 0 to 2 and the _2 name is used.
			while (outFileName.equals("")) {
				String filename = ahora+"_"+"cancelCfdiSigned"+(outNumber>0?"_"+outNumber:"")+".txt";
				String outFilenameAux = outDir+"/"+filename;
				File outFile = new File(outFilenameAux);
				if(outFile.exists())
					outNumber++;
				else
					outFileName = outFilenameAux;
			}
			// Leer el contenido de la respuesta. Si hay ACK (retValue, acuse) entonces no ha habido ninguna excepcion y
			// el servicio ha cancelado los comprobantes indicados. Sino se muestra por pantalla el error producido.
			String ack = "";
			StringBuffer sb = new StringBuffer();
			String[] cancelUuids = null;
			
			// The UUIDs and the acknowledgement are taken only from a response with a non-empty
			// acknowledgement; otherwise the UUID section stays empty.
			if (response!=null && response.getAck().length()>0) {
				cancelUuids = response.getUuids();
				ack = response.getAck();
			}

			// Lines end in CRLF; the "UUIDs:" header is written even when nothing was cancelled.
			sb.append("UUIDs:\r\n");
			if (cancelUuids!=null) {
				for (int i=0; i<cancelUuids.length; i++) {
					String uuid = cancelUuids[i];
					sb.append("\t").append(uuid).append(": ").append("Cancelado").append("\r\n");
					System.out.println("Comprobante "+uuid+": "+"Cancelado");
				}
			}

			if (!ack.equals("")) {
				sb.append("\r\nACK cancelacion:\r\n").append(ack).append("\r\n");
				System.out.println("Respuesta de la cancelacion: "+ack);
			}
			
			// wsError is non-empty only when the service call threw, and then the error text goes
			// into the file as well as to the console.
			if (!wsError.equals("")) {
				sb.append("\r\nError en la cancelacion: ").append(wsError).append("\r\n");
				System.out.println("Error en la cancelacion: "+wsError);
			}
			
			// Escribir el fichero de salida formado por la respuesta de la cancelacion y UUIDs
			FileUtils.escribirFichero(outFileName, sb.toString().getBytes(), 0L);
			//Imprimir por consola el fichero creado con la informacion de la respuesta
			System.out.println("Fichero "+outFileName+" creado.");
		}
		else {		
			// Raised with code 10 when the resolved signed file does not exist, before any service
			// call is made.
			throw new CfdiException(10, "No se puede obtener los datos de la petici\u00f3n de cancelaci\u00f3n.");
		}

		GestorLogs.debug(this, "Cancel Cfdi Signed", "end");
	}
}
