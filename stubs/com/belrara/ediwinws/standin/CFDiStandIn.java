/*
 * Sustituto del servicio remoto de timbrado CFDi, no es el servicio real: guarda en memoria una
 * cuenta y los comprobantes que timbra, y responde al puerto CFDi que invoca CFDiSoapBindingStub.
 */
package com.belrara.ediwinws.standin;

import com.belrara.ediwinws.cfdi.utils.ZipUtils;
import com.belrara.ediwinws.service.cfdi.CFDi;
import com.belrara.ediwinws.service.cfdi.CFDiException;
import com.belrara.ediwinws.service.cfdi.CancelaResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Clase del servicio que despliega el WSDD. Axis crea una instancia por peticion, por eso la cuenta
 * y los comprobantes son estaticos y todo acceso a ellos se sincroniza en esta clase.
 */
public class CFDiStandIn implements CFDi {
	private static final String TFD_NS = "http://www.sat.gob.mx/TimbreFiscalDigital";

	/** Comprobante timbrado, guardado por su UUID. */
	private static class Comprobante {
		String uuid;
		String rfc;
		String fecha;
		boolean retenciones;
		byte[] xml;
		boolean cancelado;
	}

	private static String user;
	private static String password;
	private static final Map<String, Comprobante> comprobantes = new LinkedHashMap<String, Comprobante>();

	/** Asigna la cuenta y olvida todos los comprobantes. */
	static synchronized void reset(String user, String password) {
		CFDiStandIn.user = user;
		CFDiStandIn.password = password;
		comprobantes.clear();
	}

	public boolean changePassword(String oldUser, String oldPassword, String newPassword) throws CFDiException {
		synchronized (CFDiStandIn.class) {
			compruebaCuenta(oldUser, oldPassword);
			password = newPassword;
			return true;
		}
	}

	public byte[] getCfdi(String user, String password, byte[] requestCfd) throws CFDiException {
		return timbra(user, password, requestCfd, false);
	}

	public byte[] getTimbreCfdi(String user, String password, byte[] requestTimbre) throws CFDiException {
		return timbra(user, password, requestTimbre, true);
	}

	public byte[] getCfdiTest(String user, String password, byte[] requestCfd) throws CFDiException {
		return timbra(user, password, requestCfd, false);
	}

	public byte[] getTimbreCfdiTest(String user, String password, byte[] requestTimbre) throws CFDiException {
		return timbra(user, password, requestTimbre, true);
	}

	public CancelaResponse cancelaCFDi(String user, String password, String rfc, String[] uuids, byte[] cert, String password0) throws CFDiException {
		compruebaCuenta(user, password);
		try {
			KeyStore.getInstance("PKCS12").load(new ByteArrayInputStream(cert), password0.toCharArray());
		}
		catch (Exception e) {
			throw fallo("No se puede abrir el certificado con el password indicado: " + e.getMessage());
		}
		return cancela(rfc, uuids, null);
	}

	public CancelaResponse cancelaCFDiSigned(String user, String password, byte[] cancelacion) throws CFDiException {
		return cancelaFirmada(user, password, cancelacion, false);
	}

	public CancelaResponse cancelaCFDiRetencionesSigned(String user, String password, byte[] cancelacion) throws CFDiException {
		return cancelaFirmada(user, password, cancelacion, true);
	}

	public byte[] getCfdiAck(String user, String password, String[] uuids) throws CFDiException {
		Hashtable<String, byte[]> acuses = new Hashtable<String, byte[]>();
		synchronized (CFDiStandIn.class) {
			compruebaCuenta(user, password);
			for (String uuid : uuids) {
				Comprobante c = comprobantes.get(uuid);
				if (c != null) {
					Document doc = nuevoDocumento();
					Element acuse = (Element) doc.appendChild(doc.createElement("Acuse"));
					acuse.setAttribute("UUID", c.uuid);
					acuse.setAttribute("RfcEmisor", c.rfc);
					acuse.setAttribute("FechaTimbrado", c.fecha);
					acuse.setAttribute("Estatus", c.cancelado ? "Cancelado" : "Vigente");
					acuses.put(uuid + "_acuse.xml", escribe(doc));
				}
			}
		}
		if (acuses.isEmpty())
			throw fallo("No existe ningun comprobante con los UUIDs indicados.");
		return comprime(acuses);
	}

	public byte[] getCfdiFromUUID(String user, String password, String rfc, String[] uuids) throws CFDiException {
		Hashtable<String, byte[]> xmls = new Hashtable<String, byte[]>();
		synchronized (CFDiStandIn.class) {
			compruebaCuenta(user, password);
			for (String uuid : uuids) {
				Comprobante c = comprobantes.get(uuid);
				if (c != null && c.rfc.equals(rfc))
					xmls.put(uuid + ".xml", c.xml);
			}
		}
		if (xmls.isEmpty())
			throw fallo("No existe ningun comprobante del RFC " + rfc + " con los UUIDs indicados.");
		return comprime(xmls);
	}

	/**
	 * Timbra cada XML del zip y responde un zip con, bajo el nombre de cada entrada, el comprobante
	 * timbrado o solo su TimbreFiscalDigital. Los comprobantes se guardan solo si se timbra toda la
	 * peticion.
	 */
	private byte[] timbra(String user, String password, byte[] peticion, boolean soloTimbre) throws CFDiException {
		compruebaCuenta(user, password);
		Hashtable<String, byte[]> entradas = descomprime(peticion);
		if (entradas.isEmpty())
			throw fallo("La peticion no contiene ningun comprobante.");
		Hashtable<String, byte[]> respuesta = new Hashtable<String, byte[]>();
		List<Comprobante> timbrados = new ArrayList<Comprobante>();
		for (Map.Entry<String, byte[]> entrada : entradas.entrySet()) {
			String nombre = entrada.getKey();
			Document doc = lee(entrada.getValue(), "El fichero " + nombre);
			Element raiz = doc.getDocumentElement();
			Comprobante c = new Comprobante();
			c.retenciones = "Retenciones".equals(raiz.getLocalName());
			if (!c.retenciones && !"Comprobante".equals(raiz.getLocalName()))
				throw fallo("El fichero " + nombre + " no es un comprobante ni un comprobante de retenciones.");
			c.rfc = rfcEmisor(raiz);
			if (c.rfc == null)
				throw fallo("El comprobante " + nombre + " no indica el RFC del emisor.");
			c.uuid = UUID.randomUUID().toString().toUpperCase();
			c.fecha = ahora();

			Element tfd = doc.createElementNS(TFD_NS, "tfd:TimbreFiscalDigital");
			tfd.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:tfd", TFD_NS);
			// The timbre gets only Version, UUID, FechaTimbrado, SelloCFD and SelloSAT. The SAT
			// TimbreFiscalDigital 1.1 schema also requires RfcProvCertif and NoCertificadoSAT, so
			// a timbre built here does not validate against that schema.
			tfd.setAttribute("Version", "1.1");
			tfd.setAttribute("UUID", c.uuid);
			tfd.setAttribute("FechaTimbrado", c.fecha);
			tfd.setAttribute("SelloCFD", raiz.hasAttribute("Sello") ? raiz.getAttribute("Sello") : raiz.getAttribute("sello"));
			// SelloSAT here is only a Base64 SHA-256 digest of the received bytes plus the UUID
			// and date joined by "|". In the SAT timbre, SelloSAT is a digital signature made with
			// a SAT-issued certificate, so this value cannot be verified against any certificate.
			tfd.setAttribute("SelloSAT", sello(entrada.getValue(), c.uuid, c.fecha));
			complemento(raiz).appendChild(tfd);
			c.xml = escribe(doc);
			timbrados.add(c);
			respuesta.put(nombre, soloTimbre ? escribe(tfd) : c.xml);
		}
		synchronized (CFDiStandIn.class) {
			for (Comprobante c : timbrados)
				comprobantes.put(c.uuid, c);
		}
		return comprime(respuesta);
	}

	/** Lee el RFC del emisor y los elementos UUID de una cancelacion firmada y los cancela. */
	private CancelaResponse cancelaFirmada(String user, String password, byte[] cancelacion, boolean retenciones) throws CFDiException {
		compruebaCuenta(user, password);
		Document doc = lee(cancelacion, "La cancelacion");
		String rfc = doc.getDocumentElement().getAttribute("RfcEmisor");
		NodeList nodos = doc.getElementsByTagNameNS("*", "UUID");
		String[] uuids = new String[nodos.getLength()];
		for (int i = 0; i < uuids.length; i++)
			uuids[i] = nodos.item(i).getTextContent().trim();
		if (rfc.equals("") || uuids.length == 0)
			throw fallo("La cancelacion no indica el RfcEmisor o los UUID a cancelar.");
		return cancela(rfc, uuids, retenciones);
	}

	/**
	 * Cancela cada UUID guardado del emisor, del tipo indicado si retenciones no es null. El acuse
	 * lista cada UUID pedido con su estatus; los uuids de la respuesta son los cancelados ahora.
	 */
	private static synchronized CancelaResponse cancela(String rfc, String[] uuids, Boolean retenciones) throws CFDiException {
		Document doc = nuevoDocumento();
		Element acuse = (Element) doc.appendChild(doc.createElement("Acuse"));
		acuse.setAttribute("RfcEmisor", rfc);
		acuse.setAttribute("Fecha", ahora());
		List<String> cancelados = new ArrayList<String>();
		for (String uuid : uuids) {
			Comprobante c = comprobantes.get(uuid);
			String estatus;
			if (c == null || !c.rfc.equals(rfc) || (retenciones != null && c.retenciones != retenciones)) {
				estatus = "No encontrado";
			}
			else if (c.cancelado) {
				estatus = "Previamente cancelado";
			}
			else {
				c.cancelado = true;
				cancelados.add(uuid);
				estatus = "Cancelado";
			}
			Element folio = (Element) acuse.appendChild(doc.createElement("Folios"));
			folio.setAttribute("UUID", uuid);
			folio.setAttribute("EstatusUUID", estatus);
		}
		return new CancelaResponse(new String(escribe(doc), StandardCharsets.UTF_8), cancelados.toArray(new String[cancelados.size()]));
	}

	private static synchronized void compruebaCuenta(String user, String password) throws CFDiException {
		if (user == null || !user.equals(CFDiStandIn.user) || password == null || !password.equals(CFDiStandIn.password))
			throw fallo("Usuario o password incorrectos.");
	}

	private static String ahora() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
	}

	private static CFDiException fallo(String texto) {
		CFDiException e = new CFDiException(texto);
		e.setFaultString(texto);
		return e;
	}

	/** RFC del elemento Emisor, con los nombres de atributo de las versiones de CFDI y de retenciones. */
	private static String rfcEmisor(Element raiz) {
		NodeList emisores = raiz.getElementsByTagNameNS("*", "Emisor");
		if (emisores.getLength() > 0) {
			Element emisor = (Element) emisores.item(0);
			for (String atributo : new String[] {"Rfc", "rfc", "RfcE", "RFCEmisor"}) {
				if (!emisor.getAttribute(atributo).equals(""))
					return emisor.getAttribute(atributo);
			}
		}
		return null;
	}

	/** Hijo Complemento de la raiz, que se crea en el espacio de nombres de la raiz si falta. */
	private static Element complemento(Element raiz) {
		for (Node n = raiz.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "Complemento".equals(n.getLocalName()))
				return (Element) n;
		}
		String prefijo = (raiz.getPrefix() == null) ? "" : raiz.getPrefix() + ":";
		return (Element) raiz.appendChild(raiz.getOwnerDocument().createElementNS(raiz.getNamespaceURI(), prefijo + "Complemento"));
	}

	/** Sello del timbre: SHA-256 del comprobante recibido, su UUID y su fecha, en base 64. */
	private static String sello(byte[] xml, String uuid, String fecha) throws CFDiException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(xml);
			digest.update((uuid + "|" + fecha).getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(digest.digest());
		}
		catch (Exception e) {
			throw fallo("No se puede sellar el comprobante: " + e.getMessage());
		}
	}

	private static Document lee(byte[] xml, String origen) throws CFDiException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new ByteArrayInputStream(xml));
		}
		catch (Exception e) {
			throw fallo(origen + " no es un XML valido: " + e.getMessage());
		}
	}

	private static Document nuevoDocumento() throws CFDiException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (Exception e) {
			throw fallo(e.toString());
		}
	}

	private static byte[] escribe(Node nodo) throws CFDiException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(nodo), new StreamResult(out));
			return out.toByteArray();
		}
		catch (Exception e) {
			throw fallo("No se puede escribir el XML: " + e.getMessage());
		}
	}

	private static Hashtable<String, byte[]> descomprime(byte[] zip) throws CFDiException {
		Hashtable<String, byte[]> ficheros = new ZipUtils().descomprimeArchivo(zip);
		if (ficheros == null)
			throw fallo("La peticion no es un zip valido.");
		return ficheros;
	}

	private static byte[] comprime(Hashtable<String, byte[]> ficheros) throws CFDiException {
		byte[] zip = null;
		try {
			zip = new ZipUtils().comprimeArchivos(ficheros);
		}
		catch (Exception e) {
		}
		if (zip == null)
			throw fallo("No se puede comprimir la respuesta.");
		return zip;
	}
}
