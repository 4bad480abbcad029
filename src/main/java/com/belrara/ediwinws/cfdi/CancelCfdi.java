package com.belrara.ediwinws.cfdi;

import com.belrara.ediwinws.cfdi.client.CfdiClient;
import com.belrara.ediwinws.cfdi.client.CfdiException;
import com.belrara.ediwinws.cfdi.utils.FileUtils;
import com.belrara.ediwinws.cfdi.utils.GestorLogs;
import com.belrara.ediwinws.cfdi.utils.StringUtils;
import com.belrara.ediwinws.service.cfdi.CancelaResponse;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;

/**
 * Aplicacion de ejemplo para cancelar comprobantes<br/>
 * <p>
 * Operaciones:
 * <li>Parametros de entrada
 * <li>Lectura del certificado con el que se firma la peticion
 * <li>Creaccion del cliente de acceso al servicio de CFDi.WS
 * <li>Cancelacion de los comprobantes y escritura del resultado
 * </p>
 */
public class CancelCfdi extends CfdiProgram {
	private static final String PROPERTIES_FILE_PFX = "filePfx";
	private static final String PROPERTIES_FILE_NAME_PFX = "fileNamePfx";
	
	protected static final String PROPERTIES_RFC = "rfc";
	protected static final String PROPERTIES_UUID_LIST = "uuids";
	protected static final String PROPERTIES_PFX_PASSWORD = "pfxPass";
	
	
	
	public CancelCfdi() throws CfdiException {
		super();
	}

    /**
     * Ejemplo de cancelacion de comprobantes en el servicio web<br/>
     *
     * @param args Argumentos usados para la ejecucion<br/>
     * <li> Datos de usuario para el servicio. String user: <i>Usuario</i>, String pass: <i>Password asociada al usuario</i>
     * <li> Datos del emisor y del certificado con el que se firma la peticion de cancelacion
     * <li> Listado de UUIDs a cancelar separados por comas o espacios en blanco
     */
    public static void main(String[] args) {
		CancelCfdi client=null;

    	try {
			client = new CancelCfdi();

            //Obtencion de parametros
    		client.addArguments(args);

			//Las contrasenas no se escriben en el log
			Properties parametros = new Properties();
			// Works on a copy so the masked passwords below reach only the log. The real values in
			// getProperties() are still needed for the service call and the certificate.
			parametros.putAll(client.getProperties());
			if (parametros.containsKey(PROPERTIES_WS_PASS))
				parametros.setProperty(PROPERTIES_WS_PASS, "****");
			if (parametros.containsKey(PROPERTIES_PFX_PASSWORD))
				parametros.setProperty(PROPERTIES_PFX_PASSWORD, "****");
			GestorLogs.debug(CancelCfdi.class, "main", "Parametros: "+parametros.toString());

			// verifyProperties throws code 3 for a missing value and returns false only when the
			// help flag is present, so the else branch below is the help path.
			if (client.verifyProperties()) {
		    	//Comprobacion y vinculacion de argumentos
				if (client.validaDatos()) {

					//Cancelacion de los comprobantes
		    		client.cancelCfdi();

			    	GestorLogs.info(CancelCfdi.class, "main", "Comprobante timbrado");
					System.out.println("Ejecucion terminada.");
				}
				else {
					GestorLogs.error(CancelCfdi.class, "main", "Los datos de la aplicacion no han sido validados.");
					client.showHelp();
				}
			}
			else {
				GestorLogs.error(CancelCfdi.class, "main", "Las propiedades de la aplicacion no han sido verificadas.");
				client.showHelp();
			}
		}
        catch(CfdiException CFDIe){
        	GestorLogs.error(CancelCfdi.class, "main", CFDIe.getTextCode());
        	GestorLogs.error(CancelCfdi.class, "main", CFDIe.getText());
        	System.out.println(CFDIe.getTextCode());
           	System.out.println(CFDIe.getText());

        	// Codes 1 to 3 come from loading the log or properties, or from missing or bad
        	// arguments, so the help is shown. Codes 4 and 6 come from the file checks and the
        	// missing certificate, and only print their text. client is still null only when the
        	// constructor itself threw.
        	if(CFDIe.getCod()<=CfdiException.ERROR_PARAMETROS) {
            	if(client!=null){
            		System.out.println();
            		client.showHelp();
            	}
            	else {
            		GestorLogs.error(CancelCfdi.class, "main", "Error al ejecutar la aplicaci\u00f3n: "+CFDIe.getMessage());
            		System.out.println("Se ha producido un error al ejecutar la aplicacion: "+CFDIe.getMessage() );
            	}
        	}
        }


		GestorLogs.debug(CancelCfdi.class, "main", "end");
    }

	
	
	
    /**********************************/
	/** M\u00e9todos sobre-escritos ****/
	/**********************************/
	
	
	/**
     * Asigna las propiedades por defecto<br/>
     * Si las propiedades por defecto no existen las crea
     */
	@Override
	protected void inicializaProperties() {
		GestorLogs.debug(this, "Inicializa Properties", "start");
		
		//Inicializa las propiedades con los valores por defecto.
		super.inicializaProperties();
		
		//Ruta de la aplicacion como valor por defecto
	    String rutaAplicacion = FileUtils.preparaRutaDirectorio(System.getProperty("user.dir"));


		//Inicializa el directorio de salida si no tiene valor
		String outDir = getProperties().getProperty(PROPERTIES_DIR_OUT);
		if (outDir == null || outDir.equals(""))
			getProperties().setProperty(PROPERTIES_DIR_OUT, rutaAplicacion);

		GestorLogs.debug(this, "Inicializa Properties", "end");
	}

	/**
     * Asigna los distintos parametros de entrada<br/>
     * Los parametros sin identificador se toman como la lista de UUIDs
     * @param args argumentos introducidos en consola
     * @exception CfdiException con la descripcion del error
     */
	@Override
	public void addArguments(String[] args) throws CfdiException {
		// Parser de las opciones.
		CmdLineParser parser = new CmdLineParser();
		CmdLineParser.Option user = parser.addStringOption(PROPERTIES_SHORT_WS_USER,PROPERTIES_WS_USER);
        CmdLineParser.Option pass = parser.addStringOption(PROPERTIES_SHORT_WS_PASS,PROPERTIES_WS_PASS);
        CmdLineParser.Option dirIn = parser.addStringOption(PROPERTIES_SHORT_DIR_IN,PROPERTIES_DIR_IN);
        CmdLineParser.Option dirOut = parser.addStringOption(PROPERTIES_SHORT_DIR_OUT,PROPERTIES_DIR_OUT);
        CmdLineParser.Option wsUrl = parser.addStringOption(PROPERTIES_SHORT_WS_URL,PROPERTIES_WS_URL);
        CmdLineParser.Option help = parser.addBooleanOption(PROPERTIES_SHORT_HELP,PROPERTIES_HELP);

        // These three options have only a long form, and the help text must match.
        CmdLineParser.Option rfc = parser.addStringOption(PROPERTIES_RFC);
        CmdLineParser.Option pfx = parser.addStringOption(PROPERTIES_FILE_PFX);
        CmdLineParser.Option pfxPassword = parser.addStringOption(PROPERTIES_PFX_PASSWORD);
        

		// Error interno al obtener los parametros
        String texto ="Error al procesar los parametros del cliente: ";
        try {
			parser.parse(args);
		}
		catch (CmdLineParser.OptionException Oe) {
	    	GestorLogs.error(this, "Add Arguments", texto + Oe.toString());
			throw new CfdiException(CfdiException.ERROR_PARAMETROS, texto + Oe.getMessage());
		}

		// Obtencion de los valores de la opciones
		String userValue = (String) parser.getOptionValue(user);
	    String passValue = (String) parser.getOptionValue(pass);
		String dirInValue = (String) parser.getOptionValue(dirIn);
		String dirOutValue = (String) parser.getOptionValue(dirOut);
		String wsUrlValue = (String) parser.getOptionValue(wsUrl);
		Boolean helpValue = (Boolean) parser.getOptionValue(help);
		
		String rfcValue = (String) parser.getOptionValue(rfc);
		String pfxValue = (String) parser.getOptionValue(pfx);
		String pfxPasswordValue = (String) parser.getOptionValue(pfxPassword);
		

		// Carga de valores en el properties
		insertaValorProperties(PROPERTIES_WS_USER, userValue);
		insertaValorProperties(PROPERTIES_WS_PASS, passValue);
		insertaValorProperties(PROPERTIES_DIR_IN, dirInValue);
		insertaValorProperties(PROPERTIES_DIR_OUT, dirOutValue);
		insertaValorProperties(PROPERTIES_WS_URL, wsUrlValue);
		insertaValorProperties(PROPERTIES_HELP, helpValue);
		
		insertaValorProperties(PROPERTIES_RFC, rfcValue);
		insertaValorProperties(PROPERTIES_FILE_PFX, pfxValue);
		insertaValorProperties(PROPERTIES_PFX_PASSWORD, pfxPasswordValue);
	

		// Obtener el listado de parametros adicionales
	    String otherArgs[] = parser.getRemainingArgs(); // Adicionales
		// Bare arguments are joined with commas and empty ones are skipped: "A B" becomes "A,B,",
		// which is trimmed below to "A,B".
		String argumentsUuids="";
		for(int i=0;i<otherArgs.length;i++){
			String value=otherArgs[i];
			if (!value.equals("")) {
				argumentsUuids +=value+",";
			}
		}
		// With no bare arguments the uuids property is left alone, so a list from
		// cfdiClient.properties still applies.
		if (argumentsUuids.length()>0){
			argumentsUuids=argumentsUuids.substring(0, argumentsUuids.length()-1);
			insertaValorProperties(PROPERTIES_UUID_LIST, argumentsUuids);
		}
	}
	
	/**
     * Verifica que las propiedades minimas esten cargadas
     * @return true si las propiedades estan cargadas
     * @exception CfdiException
     */
	@Override
    protected boolean verifyProperties() throws CfdiException {
    	boolean ok = super.verifyProperties();
    	
    	// The issuer checks run only when the base check passed. With --help the method returns
    	// false before asking for rfc, certificate or UUIDs, so help needs none of them.
    	if (ok) {
			if (!verifyProperty(PROPERTIES_RFC)){
			throw new CfdiException(CfdiException.ERROR_PARAMETROS, "Falta por insertar el rfc del emisor del comprobante.");
			}
			
			if (!verifyProperty(PROPERTIES_FILE_PFX)){
	    		throw new CfdiException(CfdiException.ERROR_PARAMETROS, "Falta por insertar el certificado con el que se va a firmar la petici\u00F3n de cancelaci\u00F3n.");
			}
			
			if (!verifyProperty(PROPERTIES_PFX_PASSWORD)){
	    		throw new CfdiException(CfdiException.ERROR_PARAMETROS, "Falta por insertar el password del certificado con el que se va a firmar la petici\u00F3n de cancelaci\u00F3n.");
			}
			
			if (!verifyProperty(PROPERTIES_UUID_LIST)){
			throw new CfdiException(CfdiException.ERROR_PARAMETROS, "Falta por insertar el listado de UUIDs que se quiere cancelar.");
			}
				
    	}

    	return ok;
    }


    /**
     * Muestra la ayuda en consola
     */
	@Override
	public void showHelp() {
    	StringBuffer buffer = new StringBuffer();
		buffer.append("CancelCfdi: Cancela los comprobante fiscales digitales en el servicio CFDi de Belrara.\n");
		buffer.append("Cancela los comprobantes fiscales digitales indicados a trav\u00e9s de sus UUIDs.");
		buffer.append("\n");
		buffer.append("Modo de empleo: CancelCfdi ");
		buffer.append("[{-w, --wsUrl} url] ");
		buffer.append("[{-u, --wsUser} usuario] ");
		buffer.append("[{-p, --wsPass} password ] ");
		buffer.append("[{-h, --help}] ");
		buffer.append("[{-i, --inputDir} inDir] ");
		buffer.append("[{-o, --outputDir} outDir] ");

		buffer.append("[--rfc rfc] ");
		buffer.append("[--filePfx pfx] ");
		buffer.append("[--pfxPass pfxPassword] ");
		buffer.append("uuids\n");

		buffer.append("\n");
		buffer.append("Parametros:\n");
			buffer.append("-w, --wsUrl: Url de acceso al servicio.\n");
            buffer.append("-u, --wsUser: Nombre de usuario\n");
            buffer.append("-p, --wsPass: Password\n");
            buffer.append("-i, --inputDir: Directorio donde se encuentra el certificado para firmar la peticion de cancelacion.\n");
            buffer.append("-o, --outputDir: Directorio de salida para la respuesta de la peticion de canelacion.\n");
			buffer.append("-h, --help: Muestra la ayuda.\n");
			buffer.append("--rfc: Rfc del emisor del comprobante.\n");
			buffer.append("--filePfx: Certificado (en formato PFX) con el que se va a firmar la petici\u00F3n de cancelci\u00F3n de los comprobantes.\n");
			buffer.append("--pfxPass: Password del certificado con el que se va a firmar la petici\u00F3n de cancelci\u00F3n de los comprobantes.\n");
			buffer.append("\n");

			buffer.append("Datos:\n");
			buffer.append("uuids: Listado de UUIDs que se quieren cancelar. Tienen que estar separados por comas o espacios en blanco.\n");
			buffer.append("\n");


    	String help = buffer.toString();
		System.out.println(help);
	}
	
	
	/**
     * Comprueba que los datos introducidos sean los adecuados
     * @return true, si los datos son validos 
     * @exception CfdiException
     */
	@Override
	protected boolean validaDatos() throws CfdiException { 
		
		try {
			// Obtencion del fichero de entrada
			String inDir = getProperties().getProperty(PROPERTIES_DIR_IN);
			
			try {
				// Resolves filePfx against inputDir. A failure there carries code 3 and is
				// rethrown as code 4, so main prints the error without the help text. An
				// IOException from resolving the canonical path also ends as code 4.
				String pfxFile=getFilePath(PROPERTIES_FILE_PFX , inDir);
				// Stored under a separate key so filePfx keeps the value the user typed.
				// cancelCfdi reads only this resolved path.
				getProperties().setProperty(PROPERTIES_FILE_NAME_PFX , pfxFile);
				
			} catch (CfdiException CFDIe){
				throw new CfdiException(CfdiException.ERROR_PROCESO, CFDIe.getText());
			}
		}
		catch(IOException ioE) {
			throw new CfdiException(CfdiException.ERROR_PROCESO, ioE.toString());	
		}

    	// Runs after the certificate path is set; the base version always returns true.
    	return super.validaDatos();
	}
	
	
	
	
	
    /***********************************/
	/** M\u00e9todos espec\u00EDficos de CancelCfdi ****/
	/***********************************/
	
	
	
	 /**
     * Lectura del certificado con el que se firma la petici\u00F3n de cancelaci\u00F3n<br/>
     * Creaci\u00F3n del cliente, cancelaci\u00F3n de los UUIDs indicados y escritura del resultado en el directorio de salida<br/>
     * @exception CfdiException
     */
    protected void cancelCfdi() throws CfdiException {
		GestorLogs.debug(this, "Get Cfdi", "start");


		// Set by validaDatos, which must run first; otherwise this is null and new File throws.
		String pfxPath = getProperties().getProperty(PROPERTIES_FILE_NAME_PFX);
		byte[] pfx=null;

		// Lectura del certificado y de los datos de la peticion
		File f = new File(pfxPath);
		// Checked again because the file may be gone since validation. In that case the result is
		// code 6 and no report file is written.
		if (f.exists()){
		    pfx = FileUtils.lecturaFicheroBinario(f);
			String user = getProperties().getProperty(PROPERTIES_WS_USER);
			String pass = getProperties().getProperty(PROPERTIES_WS_PASS);
			String rfc = getProperties().getProperty(PROPERTIES_RFC);
			String[] uuidList= StringUtils.getCadenasComaLista(getProperties().getProperty(PROPERTIES_UUID_LIST));
			String pfxPassword = getProperties().getProperty(PROPERTIES_PFX_PASSWORD);

			ArrayList<String> uuidArrayList = new ArrayList<String>();
			for (int i = 0; i < uuidList.length; i++) {
				uuidArrayList.add(uuidList[i]);
			}
			
			
		    //-- Creacion del cliente
		    String wsUrl = getProperties().getProperty(PROPERTIES_WS_URL);
		    CfdiClient wsClient = new CfdiClient(wsUrl);
		    
			//-- Cancelacion de los comprobantes
		    CancelaResponse response = null;
		    String wsError="";
			// A service error does not stop the run. Its text is kept and the report is still
			// written, listing every UUID as Error.
			try {
				response = wsClient.cancelCfdi(user, pass,rfc, uuidList, pfx, pfxPassword);
			}
			catch (CfdiException CFDIe) {
				wsError=CFDIe.getText();
			}
			
			//Obtencion del directorio de salida
			String outDir = getProperties().getProperty(PROPERTIES_DIR_OUT);
		
			//Nombre del fichero de salida que aun no exista
			String outFileName = "";
			SimpleDateFormat formater = null;
			// The name has minute precision, so a second run in the same minute collides. The loop
			// below adds _1, _2 and so on until the name is free, e.g.
			// yyyyMMddHHmm_cancelCfdi.txt, then yyyyMMddHHmm_cancelCfdi_1.txt.
			formater = new SimpleDateFormat("yyyyMMddHHmm");
			String ahora = formater.format(Calendar.getInstance().getTime());
			int outNumber = 0;
			while (outFileName.equals("")) {
				String filename = ahora+"_cancelCfdi"+(outNumber>0 ? "_"+outNumber : "")+".txt";
				// outputDir gets the working directory in inicializaProperties when absent or
				// empty, and addArguments never stores null, so it is never null here.
				String outFilenameAux=outDir+"/"+filename;
				File outFile = new File(outFilenameAux);

				if (outFile.exists()) {
					outNumber++;
				}
				else {
					outFileName = outFilenameAux;
				}
			}

			
			//Escritura del reporte
			String ack = "";
			StringBuffer sb = new StringBuffer();

			ArrayList<String> cancelUuidArrayList = new ArrayList<String>();
			// An empty ACK is treated like no response: the returned UUID list is ignored and
			// every UUID is reported as Error.
			if(response!=null && response.getAck().length()>0) {
				String[] cancelUuids=response.getUuids();
				ack=response.getAck();
				for (int i = 0; i < cancelUuids.length; i++) {	
					cancelUuidArrayList.add(cancelUuids[i]);
				}
			}
			sb.append("UUIDs:\r\n");
			for (int i = 0; i < uuidList.length; i++) {	
				String uuid=uuidList[i];
				// A UUID counts as cancelled only if the service returned exactly the same string.
				// List.contains uses equals, so case and surrounding spaces matter.
				boolean cancelado = cancelUuidArrayList.contains(uuid);
				sb.append("\t").append(uuid).append(": ").append(cancelado ? "Cancelado" : "Error").append("\r\n");
				System.out.println("Comprobante "+uuid+": "+(cancelado ? "Cancelado" : "Error"));
			}
			
			
			// The ACK and the service error are independent. Both can be empty, which leaves only
			// the UUID list in the report.
			if(!ack.equals("")) {
				sb.append("\r\nACK cancelacion:\r\n").append(ack).append("\r\n");
				System.out.println("Respuesta de la cancelacion: "+ack);
			}
			if(!wsError.equals("")) {
				sb.append("\r\nError en la cancelacion: ").append(wsError).append("\r\n");
				System.out.println("Error en la cancelacion: "+wsError);
			}
			
			
			//Creacion del fichero de salida
			FileUtils.escribirFichero(outFileName, sb.toString().getBytes(), 0);
		
			System.out.println("Fichero "+outFileName+" creado.");

		}
		else {
			throw new CfdiException(CfdiException.ERROR_CANCEL_CFDI, "No se puede generar ningun timbre porque no se han encontrado el certificado con el que firmar la petici\u00F3n de canelaci\u00F3n.");
		}
		    	
		GestorLogs.debug(this, "Cancel Cfdi", "end");
    }
    
	
}
