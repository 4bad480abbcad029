/*
 * Runs a command-line variant of the GetCfdiRetenciones job that also sets the timbre flag on the
 * client. The constructor chains to the parent, which applies cfdi type 2, and then calls
 * setTimbre(true). main repeats the parent's sequence: addArguments, a password-free property log,
 * verifyProperties, validaDatos, then getCfdi. Log entries are filed under GetCfdi.class instead
 * of this class or GetCfdiRetenciones.class. The overriding showHelp gives this variant's usage
 * text, and the client here is of this type, so every showHelp call in main reaches it.
 */
package com.belrara.ediwinws.cfdi;

import com.belrara.ediwinws.cfdi.client.CfdiException;
import com.belrara.ediwinws.cfdi.utils.GestorLogs;

import java.util.Properties;

/**
 * Inherits the type setting and flow from GetCfdiRetenciones and differs only in the timbre flag,
 * log category and help text.
 */
public class GetTimbreCfdiRetenciones extends GetCfdiRetenciones {
    
    /**
     * super() runs the parent constructor first, so setCfdiType(2) always precedes
     * setTimbre(true). Either step may throw CfdiException, leaving main's client null.
     */
    public GetTimbreCfdiRetenciones() throws CfdiException {
        super();
        setTimbre(true);
        
    }
    
    /**
     * Static, so it hides rather than overrides the parent's main. Launching this class runs only
     * this copy, and a change to the parent's flow does not carry over here.
     */
    public static void main(String[] args) {

        GetTimbreCfdiRetenciones client = null;

        try {
            client = new GetTimbreCfdiRetenciones();
            client.addArguments(args);

            // Log entries here are filed under GetCfdi.class, not this class, so they appear
            // alongside the parent's entries in the log.
            // La contraseña no se incluye en el log
            Properties logProperties=(Properties)client.getProperties().clone();
            // The removal acts on a cloned table, so the client keeps the "wsPass" value it needs
            // for the request while the logged string omits it.
            logProperties.remove("wsPass");
            GestorLogs.debug(GetCfdi.class, "main", "Parámetros: "+logProperties.toString());
            
            if(client.verifyProperties()){
                
                if(client.validaDatos()){

                    client.getCfdi();
                    GestorLogs.info(GetCfdi.class,"main","Comprobante timbrado");
                    System.out.println("Ejecucion terminada.");   
                }
                else{
                    GestorLogs.error(GetCfdi.class,"main","Los datos de la aplicacion no han sido validados.");
                    client.showHelp();
                } 
            }
            else{
                GestorLogs.error(GetCfdi.class,"main","Las propiedades de la aplicacion no han sido verificadas.");
                client.showHelp();
            }
        } catch (CfdiException CFDIe) {

            GestorLogs.error(GetCfdi.class,"main",CFDIe.getTextCode());
            GestorLogs.error(GetCfdi.class,"main",CFDIe.getText());
            
            System.out.println(CFDIe.getTextCode());
            System.out.println(CFDIe.getText());
            
            // Codes above ERROR_PARAMETROS stop after the two lines printed above, with no help or
            // extra message.
            if(CFDIe.getCod() <= CfdiException.ERROR_PARAMETROS){
                
                // A null client means the constructor threw, so there is no instance to show help
                // from and the exception message is printed instead.
                if( client !=null ){
                    System.out.println();
                    client.showHelp();
                }
                else{
                    GestorLogs.error(GetCfdi.class,"main","Error al ejecutar la aplicacion: "+CFDIe.getMessage());
                    System.out.println("Se ha producido un error al ejecutar la aplicacion: "+CFDIe.getMessage());
                }
            }
        }
        // Logged on success and after a handled CfdiException; an unchecked exception bypasses it.
        GestorLogs.debug(GetCfdi.class, "main", "end");
    }

    /**
     * Replaces the parent's text wholesale rather than appending to it, so option changes must be
     * made in both classes. The option list matches the parent's; only the descriptions differ.
     */
    @Override
    public void showHelp() {

        String help;
        
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("GetTimbreCfdiRetenciones: Obtiene el timbre del comprobante fiscal digital de retenciones electrónicas en el servicio CFDi de Belrara.\n");
        buffer.append("Genera el timbre de los comprobantes fiscales digitales de los comprobantes ya firmados.");
        buffer.append("\n");
        buffer.append("Modo de empleo: GetTimbreCfdiRetenciones ");
        buffer.append("[{-").append('w').append(", --").append("wsUrl").append("} url] ");
        buffer.append("[{-").append('u').append(", --").append("wsUser").append("} usuario] ");
        buffer.append("[{-").append('p').append(", --").append("wsPass").append("} password ] ");
        buffer.append("[{-").append('h').append(", --").append("help").append("}] ");
        buffer.append("[{-").append('i').append(", --").append("inputDir").append("} inDir] ");
        buffer.append("[{-").append('o').append(", --").append("outputDir").append("} outDir] ");
        buffer.append("[{-").append('t').append(", --").append("test").append("} test] ");
        buffer.append("[{-").append('d').append(", --").append("deleteInputFiles").append("} deleteInputFiles] ");
        buffer.append("[{-").append('l').append(", --").append("logTime").append("} logTime] ");
        buffer.append("ficheroComprobante\n");
        buffer.append("\n");
        buffer.append("Parametros:\n");
        buffer.append("-").append('w').append(", --").append("wsUrl").append(": Url de acceso al servicio.\n");
        buffer.append("-").append('u').append(", --").append("wsUser").append(": Nombre de usuario\n");
        buffer.append("-").append('p').append(", --").append("wsPass").append(": Password\n");
        buffer.append("-").append('i').append(", --").append("inputDir").append(": Directorio donde se encuentran los comprobantes.\n");
        buffer.append("-").append('o').append(", --").append("outputDir").append(": Directorio de salida para los comprobantes timbrados.\n");
        buffer.append("-").append('h').append(", --").append("help").append(": Muestra la ayuda.\n");
        buffer.append("-").append('t').append(", --").append("test").append(": Ejecuta el webservice en modo TEST.\n");
        buffer.append("-").append('d').append(", --").append("deleteInputFiles").append(": Elimina los comprobantes timbrados de la carpeta de entrada después de timbrarlos.\n");
        buffer.append("-").append('l').append(", --").append("logTime").append(": Muestra en el fichero de log los tiempos de ejecución del servicio.\n");
        buffer.append("\n");
        buffer.append("Datos:\n");
        buffer.append("ficheroComprobante: Nombre del fichero o mascara que contiene los ficheros que forman los comprobantes de retenciones electrónicas a timbrar. Puede contener la ruta completa junto con el nombre del fichero. En este caso, el directorio de entrada no se tiene en cuenta.\n");
        buffer.append("\n");
        
        help = buffer.toString();

        System.out.println(help);
    }
    
}
