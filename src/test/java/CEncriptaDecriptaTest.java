/*
 * Encrypts a small XML declaration for the server and checks that it comes back unchanged. The
 * declaration and the server certificate are written into a temporary folder, and
 * EncriptarArchivoInternet writes the envelope to a file that does not yet exist. Datos.abre then
 * opens that envelope with the server certificate and Datos.srv().
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import mx.gob.dravotra.sgi.SgiCripto.Datos;
import mx.gob.dravotra.sgi.SgiCripto.SgiSobre;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CEncriptaDecriptaTest
{
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    @Test
    public void encriptaArchivoParaElServidor() throws Exception {
        File origen = carpeta.newFile("DIMABC010101AB1201901N01.xml");
        Files.write(origen.toPath(), "<declaracion/>".getBytes());
        File cer = carpeta.newFile("srv.cer");
        Files.write(cer.toPath(), Datos.bytes("srv.cer"));
        // The output file is only named, not created, so the encryption call itself must create
        // it.
        File destino = new File(carpeta.getRoot(), "salida.dec");

        assertTrue(new CEncriptaDecripta().EncriptarArchivoInternet(origen.getPath(), destino.getPath(), cer.getPath(),
                SgiSobre.TPKCS7_Ensobretado));
        // The round trip passes only if decryption gives back exactly the bytes written at the
        // start.
        assertArrayEquals("<declaracion/>".getBytes(),
                Datos.abre(Files.readAllBytes(destino.toPath()), Datos.cert("srv.cer"), null, Datos.srv()));
    }
}
