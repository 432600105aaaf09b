/*
 * Exercises LogFactory with two backends: a log4j setup written to a temporary properties file and
 * passed in through DefaultLoggerConfig, and the SLF4J-named factory picked by a LoggerConfig's
 * getFactory. Each test configures LogFactory before getting a Log, then reads the appender's file
 * to see which lines reached it. The jar test loads LogSlf4jFactoryImpl in an isolated class
 * loader and checks the log4j.configuration system property that construction leaves behind.
 */
package iaik.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.logging.impl.LogSlf4jFactoryImpl;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.DefaultLoggerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Logging through log4j and through the SLF4J-named factory, chosen by a LoggerConfig.
 */
public class LogFactoryTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes a log4j setup whose root logger at INFO sends each line to log.txt as level, space,
   * message, and hands its path to LogFactory; returns log.txt for the caller to read. Backslashes
   * become slashes because properties files treat a backslash as an escape, and ImmediateFlush
   * lets the file be read right after logging.
   */
  private File configureLog4j() throws Exception {
    File out = tmp.newFile("log.txt");
    File props = tmp.newFile("log4j.properties");
    try (FileWriter w = new FileWriter(props)) {
      w.write("log4j.rootLogger=INFO, file\n"
          + "log4j.appender.file=org.apache.log4j.FileAppender\n"
          + "log4j.appender.file.File=" + out.getAbsolutePath().replace('\\', '/') + "\n"
          + "log4j.appender.file.ImmediateFlush=true\n"
          + "log4j.appender.file.layout=org.apache.log4j.PatternLayout\n"
          + "log4j.appender.file.layout.ConversionPattern=%p %m%n\n");
    }
    LogFactory.configure(new DefaultLoggerConfig(props.getAbsolutePath()));
    return out;
  }

  @Test
  public void log4jConfigurationDecidesWhatIsLogged() throws Exception {
    File out = configureLog4j();
    Log log = LogFactory.getLog("pki");
    log.info(new TransactionIdImpl("tx-1"), "info reaches the appender", null);
    log.debug(new TransactionIdImpl("tx-1"), "debug stays below the threshold", null);

    String text = new String(Files.readAllBytes(out.toPath()));
    // The expected line pins the prefix the logger puts before the message: "id: " and the
    // transaction id.
    assertTrue(text, text.contains("INFO id: tx-1: info reaches the appender"));
    assertFalse(text, text.contains("debug stays below the threshold"));
    assertFalse(log.isDebugEnabled());
  }

  @Test
  public void slf4jFactoryChosenByLoggerConfig() throws Exception {
    // log4j is configured first so its file appender exists; the second configure switches
    // factories, and with a null transaction id the expected line carries the node id instead.
    File out = configureLog4j();
    LogFactory.configure(new LoggerConfig() {
      public String getFactory() {
        return "iaik.logging.impl.LogSlf4jFactoryImpl";
      }
      public Properties getProperties() {
        return new Properties();
      }
      public String getNodeId() {
        return "slf4j-node";
      }
    });
    LogFactory.getLog(LogFactoryTest.class).warn(null, "through the slf4j factory", null);

    String text = new String(Files.readAllBytes(out.toPath()));
    assertTrue(text, text.contains("WARN slf4j-node: through the slf4j factory"));
  }

  @Test
  public void slf4jFactoryReadsBundledPropertiesFromJar() throws Exception {
    File jar = tmp.newFile("lib.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
         InputStream in = LogSlf4jFactoryImpl.class.getResourceAsStream("/iaik/pki/logger.properties")) {
      out.putNextEntry(new JarEntry("iaik/pki/logger.properties"));
      in.transferTo(out);
    }
    URL classes = LogSlf4jFactoryImpl.class.getProtectionDomain().getCodeSource().getLocation();
    String before = System.clearProperty("log4j.configuration");
    // A null parent keeps the loader from delegating to the test's class path, so the class is
    // defined anew from the jar and the classes location; clearing log4j.configuration first means
    // the URL read below must have been set during construction.
    try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL(), classes }, null)) {
      loader.loadClass(LogSlf4jFactoryImpl.class.getName()).getConstructor().newInstance();
      Properties props = new Properties();
      try (InputStream in = new URL(System.getProperty("log4j.configuration")).openStream()) {
        props.load(in);
      }
      assertTrue(props.containsKey("log4j.rootLogger"));
    } finally {
      if (before != null) {
        System.setProperty("log4j.configuration", before);
      }
    }
  }

  @Test(expected = LogConfigurationException.class)
  public void unreadableConfigFileFails() {
    // The file is never created in the temporary root, so configure is expected to throw
    // LogConfigurationException.
    LogFactory.configure(new DefaultLoggerConfig(new File(tmp.getRoot(), "missing.properties").getPath()));
  }
}
