/*
 * Command-line tool that reads one signed voucher file, or every file matching a mask, zips each
 * one, sends it to the CFDI web service through CfdiClient, and unzips the reply into the output
 * directory. main runs the steps in a fixed order: addArguments fills the shared Properties,
 * verifyProperties checks them, validaDatos resolves the input path into fileNameComprobante, and
 * getCfdi does the work. The timbre flag picks which pair of service calls is used, and the test
 * property picks the test or live call within that pair. Failures on one voucher are logged and
 * printed, and the loop goes on to the next voucher.
 */
package com.belrara.ediwinws.cfdi;

import com.belrara.ediwinws.cfdi.client.CfdiClient;
import com.belrara.ediwinws.cfdi.client.CfdiException;
import com.belrara.ediwinws.cfdi.utils.FileUtils;
import com.belrara.ediwinws.cfdi.utils.GestorLogs;
import com.belrara.ediwinws.cfdi.utils.StringUtils;
import com.belrara.ediwinws.cfdi.utils.ZipUtils;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * Clase principal para la ejecución . 
 */
public class GetCfdi extends CfdiProgram {
	/** Archivo del comprobante o patron de búsqueda de comprobantes. */
	private static final String PROPERTIES_FILE_COMPROBANTE="fileComprobante";
	/** Nombre del archivo del comprobante o patron de búsqueda de comprobantes. */
	private static final String PROPERTIES_FILE_NAME_COMPROBANTE="fileNameComprobante";
	
	/** Indica si el servicio va en modo de prueba. */
	protected static final String PROPERTIES_TEST="test";
	/** Indica si el servicio va en modo de prueba. */
	protected static final char PROPERTIES_SHORT_TEST='t';

	/** Indica si se retorna el comprobante con timbre o no. */
	private boolean timbre=false;


	public GetCfdi() throws CfdiException {
		super();
	}

	public boolean isTimbre() {
		return timbre;
	}

	protected void setTimbre(boolean timbre) {
		this.timbre = timbre;
	}


	/**
	 * Permite ejecutar desde la línea de comandos el método getCfdi().
	 * @param args Argumentos de la ejecución. 
	 */
	public static void main (String[] args) {
		GetCfdi client=null;
		try{
			client=new GetCfdi();
			client.addArguments(args);
			// La contraseña no se incluye en el log
			Properties logProperties=(Properties)client.getProperties().clone();
			logProperties.remove("wsPass");
			GestorLogs.debug(GetCfdi.class,"main","Parametros: "+logProperties.toString());
			// The checks run in order, and a false result at either one prints the help text
			// instead of calling the service.
			if (client.verifyProperties()){
				if (client.validaDatos()){
					client.getCfdi();
					GestorLogs.info(GetCfdi.class,"main","Comprobante timbrado");
					System.out.println("Ejecucion terminada.");
				}else{
					GestorLogs.error(GetCfdi.class,"main","Los datos de la aplicacion no han sido validados.");
					client.showHelp();
				}
			}else{
				GestorLogs.error(GetCfdi.class,"main","Las propiedades de la aplicacion no han sido verificadas.");
				client.showHelp();
			}
		}catch (CfdiException CFDIe){
			GestorLogs.error(GetCfdi.class,"main",CFDIe.getTextCode());
			GestorLogs.error(GetCfdi.class,"main",CFDIe.getText());
			System.out.println(CFDIe.getTextCode());
			System.out.println(CFDIe.getText());
			// Codes up to ERROR_PARAMETROS are treated as usage errors, so help is shown. If the
			// constructor itself threw, client is still null, so only the message is reported.
			if (CFDIe.getCod()<=CfdiException.ERROR_PARAMETROS){
				if (client!=null){
					System.out.println();
					client.showHelp();
				}else{
					GestorLogs.error(GetCfdi.class,"main","Error al ejecutar la aplicación: "+CFDIe.getMessage());
					System.out.println("Se ha producido un error al ejecutar la aplicacion: "+CFDIe.getMessage());
				}
			}
		}		

		GestorLogs.debug(GetCfdi.class,"main","end");
	}


	@Override
	protected void inicializaProperties() {
		GestorLogs.debug(this,"Inicializa Properties","start");
		// Runs after the parent's setup, so an outputDir already set there is kept. Only a missing
		// or empty value falls back to the working directory.
		super.inicializaProperties();
		// Se incluye el directorio de la aplicacion como directorio de salida por defecto.
		String rutaAplicacion=FileUtils.preparaRutaDirectorio(System.getProperty("user.dir"));
		String outDir=getProperties().getProperty("outputDir");
		if ((outDir==null)||(outDir.equals(""))) getProperties().setProperty("outputDir", rutaAplicacion);
		GestorLogs.debug(this,"Inicializa Properties","end");
	}

	
	@Override
	public void addArguments(String[] args) throws CfdiException{
		//Obtiene el parser para los parametros
		CmdLineParser parser = new CmdLineParser();
		
		// Añade los parametros conocidos.
		CmdLineParser.Option user = parser.addStringOption('u', "wsUser");
		CmdLineParser.Option pass = parser.addStringOption('p', "wsPass");
		CmdLineParser.Option dirIn = parser.addStringOption('i', "inputDir");
		CmdLineParser.Option dirOut = parser.addStringOption('o', "outputDir");
		CmdLineParser.Option wsUrl = parser.addStringOption('w', "wsUrl");
		CmdLineParser.Option help = parser.addBooleanOption('h', "help");
		CmdLineParser.Option test = parser.addBooleanOption(PROPERTIES_SHORT_TEST, PROPERTIES_TEST);
		
		try {
			// Recupera los datos incluidos en la ejecución.
			parser.parse(args);
		}catch ( CmdLineParser.OptionException Oe) {
			String texto="Error al procesar los parametros del cliente: ";
			GestorLogs.error(this,"Add Arguments",(texto+Oe.toString()));
			throw new CfdiException(CfdiException.ERROR_PARAMETROS,texto+Oe.getMessage());
		}
		
		// Options that were not given come back as null from the parser and are passed to
		// insertaValorProperties as null.
		String userValue =(String)parser.getOptionValue(user);
		String passValue =(String)parser.getOptionValue(pass);
		String dirInValue =(String)parser.getOptionValue(dirIn);
		String dirOutValue =(String)parser.getOptionValue(dirOut);
		String wsUrlValue =(String)parser.getOptionValue(wsUrl);
		Boolean helpValue =(Boolean)parser.getOptionValue(help);
		Boolean testValue =(Boolean)parser.getOptionValue(test);
		insertaValorProperties("wsUser",userValue);
		insertaValorProperties("wsPass",passValue);		
		insertaValorProperties("inputDir",dirInValue);
		insertaValorProperties("outputDir",dirOutValue);
		insertaValorProperties("wsUrl",wsUrlValue);
		insertaValorProperties("help",helpValue);
		insertaValorProperties(PROPERTIES_TEST,testValue);
		
		// Only the first leftover argument is used, as the voucher file or mask, and any further
		// ones are ignored.
		String[] otherArgs = parser.getRemainingArgs();
		for (int i=0;i<otherArgs.length;i++){
			String value=otherArgs[i];
			switch (i){
				case 0: 
					getProperties().setProperty(PROPERTIES_FILE_COMPROBANTE,value);
					break;
			}
		}
			
		// Si no se introduce el dato test, se coloca a true
		if (!verifyProperty(PROPERTIES_TEST)) getProperties().setProperty(PROPERTIES_TEST, "true");
	}
	
	
	@Override
	protected boolean verifyProperties() throws CfdiException{
		boolean ok=super.verifyProperties();
		// The voucher and test checks run only when the parent's checks pass. A missing value
		// throws ERROR_PARAMETROS, so main shows the help text.
		if (ok){
			if (!verifyProperty(PROPERTIES_FILE_COMPROBANTE)) throw new CfdiException(CfdiException.ERROR_PARAMETROS,"Falta por insertar el comprobante que se quiere enviar al servicio.");
			if (!verifyProperty(PROPERTIES_TEST)) throw new CfdiException(CfdiException.ERROR_PARAMETROS,"Falta por indicar si el servicio se invoca en modo TEST.");
		}
		return ok;
	}

	@Override
	public void showHelp(){
		StringBuffer buffer=new StringBuffer();
		buffer.append("GetCfdi: Timbra el comprobante fiscal digital en el servicio CFDi de Belrara.\n");
		buffer.append("Genera el comprobante timbrado de los comprobantes fiscales digitales de los comprobantes ya firmados.");
		buffer.append("\n");
		buffer.append("Modo de empleo: GetCfdi ");
		buffer.append("[{-w, --wsUrl} url] ");
		buffer.append("[{-u, --wsUser} usuario] ");
		buffer.append("[{-p, --wsPass} password ] ");
		buffer.append("[{-h, --help}] ");
		buffer.append("[{-i, --inputDir} inDir] ");
		buffer.append("[{-o, --outputDir} outDir] ");
		buffer.append("[{-"+PROPERTIES_SHORT_TEST+", --"+PROPERTIES_TEST+"} test] ");
		buffer.append("ficheroComprobante\n");
		buffer.append("\n");
		buffer.append("Parametros:\n");
		buffer.append("-w, --wsUrl: Url de acceso al servicio.\n");
		buffer.append("-u, --wsUser: Nombre de usuario\n");
		buffer.append("-p, --wsPass: Password\n");
		buffer.append("-i, --inputDir: Directorio donde se encuentran los comprobantes.\n");
		buffer.append("-o, --outputDir: Directorio de salida para los comprobantes timbrados.\n");
		buffer.append("-h, --help: Muestra la ayuda.\n");
		buffer.append("-t, --"+PROPERTIES_TEST+": Ejecuta el webservice en modo TEST.\n");
		buffer.append("\n");
		buffer.append("Datos:\n");
		buffer.append("ficheroComprobante: Nombre del fichero o mascara que contiene los ficheros que forman los comprobantes a timbrar. Puede contener la ruta completa junto con el nombre del fichero. En este caso, el directorio de entrada no se tiene en cuenta.\n");
		buffer.append("\n");
		String help=buffer.toString();
		System.out.println(help);
	}

	
	@Override
	protected boolean validaDatos() throws CfdiException {
		// El fichero de entrada puede contener el nombre del fichero o una máscara de búsqueda
		try{
			String inDir=getProperties().getProperty("inputDir");
			boolean multipleGeneration=false;
			try{
				// multipleGeneration is passed as false. Any CfdiException from the resolution is
				// re-thrown as ERROR_PROCESO, so main does not show the help text for it.
				String inFilePath=getMaskFilePath(PROPERTIES_FILE_COMPROBANTE,inDir,multipleGeneration);
				// getCfdi reads this resolved path, so validaDatos must run before getCfdi.
				getProperties().setProperty(PROPERTIES_FILE_NAME_COMPROBANTE, inFilePath);
			}catch (CfdiException CFDIe){
				throw new CfdiException(CfdiException.ERROR_PROCESO,CFDIe.getText());
			}
		}catch(IOException ioE){
			throw new CfdiException(CfdiException.ERROR_PROCESO,ioE.toString());
		}
		return super.validaDatos();
	}
	
	
	/**
	 * Ejecuta el servicio CFDI para cada comprobante indicado en el parámetro PROPERTIES_FILE_NAME_COMPROBANTE
	 * de las properties y guarda en el directorio de salida los ficheros recibidos.
	 * @throws CfdiException
	 */
	protected void getCfdi() throws CfdiException{
		GestorLogs.debug(this,"Get Cfdi","start");
		
		// Recupera los ficheros a enviar.
		List<String> comprobantes=new ArrayList<String>();
		String xmlFilesPath=getProperties().getProperty(PROPERTIES_FILE_NAME_COMPROBANTE);
		String xmlFilesDir=FileUtils.getFileDir(xmlFilesPath);
		File f=new File(xmlFilesPath);
		if (f.exists()){
			if (xmlFilesPath!=null){
				comprobantes.add(xmlFilesPath);
				xmlFilesDir="";
			}
		}else{
			String mask=FileUtils.getFileName(xmlFilesPath);
			File parent=f.getParentFile();
			String[] files=FileUtils.getFiles(parent.getAbsolutePath(), mask, false);
			if ((files!=null)&&(files.length>0)){
				for (int i=0;i<files.length;i++){
					comprobantes.add(files[i]);
				}
			}
		}
		// Finding no file at all aborts the whole run with ERROR_GET_CFDI. Any later per-file
		// failure only skips that file.
		if (comprobantes.size()==0){
			throw new CfdiException(CfdiException.ERROR_GET_CFDI,"No se puede generar ningun timbre porque no se han encontrado comprobantes que cumplan el patron "+xmlFilesPath);
		}
		
		
		// Prepara los datos
		String user=this.getProperties().getProperty("wsUser");
		String pass=this.getProperties().getProperty("wsPass");
		boolean test=true;
		// For example, "true", "TRUE" or "False" all keep test mode on.
		if (getProperties().getProperty(PROPERTIES_TEST).equals("false")) test=false;
		
		// Llama al servicio
		String wsUrl=this.getProperties().getProperty("wsUrl");
		// A single client is built from wsUrl and reused for every voucher.
		CfdiClient wsClient=new CfdiClient(wsUrl);
		
		ZipUtils zipUtils=new ZipUtils();
		for (int i=0;i<comprobantes.size();i++){
			String comprobante=comprobantes.get(i);
			String xmlFilePath=comprobante;
			// Names found by the mask search are joined to their directory here. A directly named
			// file already carries its full path.
			if ((xmlFilesDir!=null)&&(xmlFilesDir.length()>0)){
				xmlFilePath=xmlFilesDir+"/"+comprobante;
			}
			// Used only in messages, with '/' swapped for the platform separator.
			String fileNameSO=xmlFilePath;
			if (!File.separator.equals("/")){
				fileNameSO=StringUtils.reemplazaCadena(fileNameSO, "/", File.separator);
			}
			
			// Recupera el fichero
			byte[] xmlFile=FileUtils.lecturaFicheroBinario(xmlFilePath);
			// An empty or unreadable file is reported and skipped without calling the service.
			if ((xmlFile!=null)&&(xmlFile.length>0)){
				
				// Comprime el fichero 
				String fileName=FileUtils.getFileName(xmlFilePath);
				try{
					// The zip entry is named after the file's bare name, without the directory.
					byte[] requestZip=zipUtils.comprimeArchivo(fileName, xmlFile);
					byte[] responseZip=null;
					if (isTimbre()){
						if (test){
							responseZip=wsClient.getTimbreCfdiTest(user,pass,requestZip);
						}else{
							responseZip=wsClient.getTimbreCfdi(user,pass,requestZip);
						}
					}else{
						if (test){
							responseZip=wsClient.getCfdiTest(user,pass,requestZip);
						}else{
							responseZip=wsClient.getCfdi(user,pass,requestZip);
						}
						
					}
					// The reply is itself a zip, and every entry in it is written out as a
					// separate file.
					if ((responseZip!=null)&&(responseZip.length>0)){
						Hashtable<String,byte[]> unzipFiles=zipUtils.descomprimeArchivo(responseZip);
						if ((unzipFiles!=null)&&(unzipFiles.size()>0)){
							String outDir=getProperties().getProperty("outputDir");
							Enumeration<String> unzipKeys=unzipFiles.keys();
							while (unzipKeys.hasMoreElements()){
								String unzipFileName=unzipKeys.nextElement();
								String outFileName="";
								int outNumber=0;
								// Prepara el nombre del fichero de salida, para que no se sobreescriban los datos ya existentes.
								while (outFileName.equals("")){
									String outFilenameAux=outDir+"/"+unzipFileName;
									if (outNumber>0){
										String unzipFileNameName=FileUtils.changeFileExt(unzipFileName,"");
										String unzipFileNameExtension=FileUtils.getFileExtension(outFilenameAux);
										outFilenameAux=outDir+"/"+unzipFileNameName+"_"+outNumber+"."+unzipFileNameExtension;
									}
									File outFile=new File(outFilenameAux);
									if (outFile.exists()){
										outNumber++;
									}else{
										outFileName=outFilenameAux;
									}
								}
								// Entry names come from the server's zip. For outDir /tmp/out, an
								// entry "../x.xml" canonicalises to /tmp/x.xml, fails the check
								// and is skipped. An IOException here falls to the generic catch
								// below, which drops the remaining entries of this voucher.
								if (!estaDentroDirectorio(outDir, outFileName)){
									GestorLogs.error(this,"Get Cfdi","No se ha creado el fichero "+unzipFileName+" del comprobante "+fileNameSO+" porque su ruta queda fuera del directorio de salida.");
									System.out.println("No se ha creado el fichero "+unzipFileName+" del comprobante "+fileNameSO+" porque su ruta queda fuera del directorio de salida.");
									continue;
								}
								byte[] datos=unzipFiles.get(unzipFileName);
								FileUtils.escribirFichero(outFileName, datos, 0L);
								System.out.println("Fichero "+outFileName+" creado.");
							}
						}else{
							GestorLogs.error(this,"Get Cfdi","No se ha podido generar el timbre del comprobante "+fileNameSO+". No se han podido descomprimir los datos recibido en la ejecución del servicio.");
							System.out.println("No se ha podido generar el timbre del comprobante "+fileNameSO+". No se han podido descomprimir los datos recibido en la ejecucion del servicio.");
						}
					}else{
						GestorLogs.error(this,"Get Cfdi","No se ha podido generar el timbre del comprobante "+fileNameSO+". No se han recibido datos en la ejecución del servicio.");
						System.out.println("No se ha podido generar el timbre del comprobante "+fileNameSO+". No se han recibido datos en la ejecucion del servicio.");					
					}
				}catch (CfdiException CFDIe){
					GestorLogs.error(this,"Get Cfdi","No se ha podido generar el timbre del comprobante "+fileNameSO+": "+CFDIe.getText());
					System.out.println("No se ha podido generar el timbre del comprobante "+fileNameSO+": "+CFDIe.getText());
				}catch (Exception e){
					GestorLogs.error(this,"Get Cfdi","No se ha podido comprimir el fichero del comprobante "+fileNameSO+": "+e.toString());
					System.out.println("No se ha podido comprimir el fichero del comprobante "+fileNameSO);
				}
			}else{
				GestorLogs.error(this,"Get Cfdi","No se ha podido generar el timbre del comprobante "+fileNameSO+". No se ha podido leer el fichero.");
				System.out.println("No se ha podido generar el timbre del comprobante "+fileNameSO+". No se ha podido leer el fichero.");				
			}
		}						

		GestorLogs.debug(this,"Get Cfdi","end");
	}

	/**
	 * Indica si la ruta del fichero queda dentro del directorio base.
	 */
	private static boolean estaDentroDirectorio(String baseDir, String filePath) throws IOException {
		// Both paths are made canonical, so "..", "." and symbolic links are resolved before they
		// are compared.
		String base=new File(baseDir).getCanonicalPath();
		String path=new File(filePath).getCanonicalPath();
		// A separator is added to the base so that a sibling such as /tmp/outer does not pass as
		// being inside /tmp/out.
		String prefix=base.endsWith(File.separator)?base:base+File.separator;
		return path.startsWith(prefix);
	}
}
