/*
 * Sustituto del servicio remoto de timbrado CFDi, no es el servicio real: sirve CFDiStandIn en
 * localhost con el SimpleAxisServer de Axis y el despliegue cfdi-standin.wsdd.
 */
package com.belrara.ediwinws.standin;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.axis.configuration.FileProvider;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CFDiStandInServer {

	/**
	 * Arranca el sustituto para una cuenta en el puerto indicado, 0 para uno libre.
	 * @return el servidor, ya escuchando
	 */
	public static SimpleAxisServer start(int port, String user, String password) throws Exception {
		CFDiStandIn.reset(user, password);
		SimpleAxisServer server = new SimpleAxisServer();
		server.setMyConfig(new FileProvider(CFDiStandInServer.class.getResourceAsStream("cfdi-standin.wsdd")));
		server.setServerSocket(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
		server.start(true);
		return server;
	}

	/** Direccion que se pasa con -w. */
	public static String getAddress(SimpleAxisServer server) {
		return "http://localhost:" + server.getServerSocket().getLocalPort() + "/axis/services/CFDi";
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.out.println("Uso: CFDiStandInServer puerto usuario password");
			return;
		}
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);
		SimpleAxisServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Servicio CFDi de prueba en " + getAddress(server));
		// El hilo del servidor es demonio: main espera aqui hasta que se detiene el proceso.
		Thread.currentThread().join();
	}
}
