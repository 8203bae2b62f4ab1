/*
 * Loads a PEM certificate file and saves it into a newly created JKS keystore under a given alias
 * and password. main takes four arguments and calls UserCertFromFile. That method calls
 * ReadBeginEnd to pull out just the BEGIN/END armored block, then parses it as an X.509
 * certificate. Any failure is caught in main and reported on standard output.
 */
package edu.stanford.prpl.common.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * This class is required to load as a PEM certificate
 **/

public class ImportPEMCert
{
 /**
  * Copies only the lines from a "-----BEGIN " line through the matching "-----END " line, both
  * markers included, with each line ending in "\n"; text outside such blocks is dropped, several
  * blocks are joined in order, and a file with no BEGIN line gives an empty string.
  */
 public static String
 ReadBeginEnd(BufferedReader inputReader)
 throws Exception {
  int               start_found;
  String            line, beginline = "-----BEGIN ", endline = "-----END ";
  StringBuffer      inputString;
  int               beginlen, endlen;

  start_found = 0;
  beginlen = beginline.length(); endlen = endline.length();

  inputString = new StringBuffer();
  line = inputReader.readLine();
  while (line != null) {
   if ((line.length() >= beginlen) &&
       (line.substring(0,beginlen).compareTo(beginline) == 0))
    /* header "-----BEGIN XXX'" */
    start_found = 1;
   // The BEGIN test runs before this append and the END test after it, so both marker lines are
   // kept in the output, which the certificate parser needs.
   if (start_found == 1)
    inputString.append(line + "\n");
   if ((line.length() >= endlen) &&
       (line.substring(0,endlen).compareTo(endline) == 0))
    /* trailer "-----END XXX'" */
    start_found = 0;
   line = inputReader.readLine();
  }
  return(inputString.toString());
 }

 public static X509Certificate
 UserCertFromFile(String FileName)
 throws Exception {
  File                  inputFile;
  BufferedReader        inputReader;
  String                inputString;
  ByteArrayInputStream  inputStream;
  CertificateFactory    cf;
  X509Certificate       client_cert;

  inputFile = new File(FileName); inputReader = new BufferedReader(new FileReader(inputFile));
  inputString = ReadBeginEnd(inputReader);
  // The text is pure ASCII armor, so the default charset used by getBytes does not change the
  // bytes.
  inputStream = new ByteArrayInputStream(inputString.getBytes());
  cf = CertificateFactory.getInstance("X.509");
  // Only the first certificate in the stream is returned, even when the file holds several blocks.
  client_cert = (X509Certificate)cf.generateCertificate(inputStream);
  return (client_cert);
 }

 public static void
 main(
      String argv[]
      ) {
  if (argv.length != 4) {
   System.out.println("Usage: ImportPEMCert <keystore> <cert alias> <keystore password> <cert file>\n\nStores a PEM certificate in a newly created keystore");
   System.exit(-1);
  }
  String      ksFile = argv[0];
  String      keyAlias = argv[1];
  char[]      ksPass = argv[2].toCharArray();
  String      certFile = argv[3];

  try {
   KeyStore       ks;

   ks = KeyStore.getInstance("JKS");
   // Loading from a null stream starts an empty keystore, so the file written below holds only
   // this one certificate entry and replaces anything already at that path.
   ks.load(null, ksPass);
   X509Certificate cert = ImportPEMCert.UserCertFromFile(certFile);
   ks.setCertificateEntry(keyAlias, cert);

   ks.store(new FileOutputStream(ksFile), ksPass);
   System.out.println("Successfully added certificate to KeyStore!");
  }
  catch (Exception e) {
   System.out.println("Exception: " + e.getMessage());
   System.out.println("\nThe certifcate you attempted\nto load from \"" + certFile + "\"\ncould not be stored");
   e.printStackTrace();
  }
 }
}
