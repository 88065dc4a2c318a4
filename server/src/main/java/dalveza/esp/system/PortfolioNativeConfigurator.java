package dalveza.esp.system;

import dalveza.esp.deployment.Manifest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class PortfolioNativeConfigurator {
  /** Get path to the locally installed portfolio media engine. 
   */
  public static String getMediaEnginePath() {
    // Falls back to the applications folder itself when no media-engine subfolder exists, so
    // callers always get a path under the server home, whether or not it exists.
    String path = Manifest.getServerHome().getAbsolutePath() + File.separator + "applications";
    final String kMediaEngineDir = "media-engine";
    File f = new File(path + File.separator + kMediaEngineDir);
    if(f.exists()) {
      path += File.separator + kMediaEngineDir;
    }

    return path;
  }

  /* UTILITY METHODS */
  /** Reads a properties file looking for the specified property and returns the value
    * @param f the properties file
    * @param propertyName the name of the property
    * @param isCaseSensitive search for the property name in a case sensitive manner
    */
  private static String readPropertiesFileValue(File f, String propertyName, boolean isCaseSensitive) {
    // The first matching line wins. Only '=' separates key from value, both sides are trimmed, and
    // a missing file, a read error or an absent key all give null.
    try {
      BufferedReader br = new BufferedReader(new FileReader(f));

      while(true) {
        String line = br.readLine();
        if(line == null) {
          break;
        }
        // clean up line
        line = line.trim();
        if(line.length() == 0) continue;

        // ignore comments
        if(line.charAt(0) == '#') continue;

        // ignore lines without values
        int pos = line.indexOf('=');
        if(pos == -1) continue;

        // a property; make sure it's the one we're looking for
        String prop = line.substring(0, pos).trim();
        boolean isOurProperty = false;

        // check name
        if(isCaseSensitive) {
          isOurProperty = prop.equals(propertyName);
        }
        else {
          isOurProperty = prop.equalsIgnoreCase(propertyName);
        }

        if(isOurProperty) {
          // return value after equals sign
          return line.substring(pos + 1).trim();
        }
      }
    }
    catch(IOException e) {
    }

    return null;
  }

  /** Writes a value to a properties file
    * @param f the properties file
    * @param propertyName the name of the property
    * @param value the property value
    * @param isCaseSensitive search for the property name and replace in a case sensitive manner
    */
  private static void writePropertiesFileValue(File f, String propertyName, String value, boolean isCaseSensitive) {
    // Rewrites the whole file. Every matching line, duplicates included, becomes
    // propertyName=value in the caller's spelling of the name, so a case-insensitive match also
    // changes the stored key's case. All other lines are copied unchanged apart from their line
    // ending, which becomes "\n". I/O errors end the method without a trace.
    try {
      BufferedReader br = new BufferedReader(new FileReader(f));
      StringBuffer buf = new StringBuffer();
      String line = null;
      String rawLine = null;
      boolean propertyAlreadyExists = false;

      while(true) {
        rawLine = br.readLine();
        if(rawLine == null) {
          break;
        }
        // clean up line
        line = rawLine.trim();

        // build the new file contents one line at a time
        if(line.length() == 0) {
          buf.append(rawLine + "\n");
          continue;
        }

        // copy comments
        if(line.charAt(0) == '#') {
          buf.append(rawLine + "\n");
          continue;
        }

        // copy other values
        int pos = line.indexOf('=');
        if(pos == -1) {
          buf.append(rawLine + "\n");
          continue;
        }

        // a property; make sure it's the one we're looking for
        String prop = line.substring(0, pos).trim();
        boolean isOurProperty = false;

        // check name
        if(isCaseSensitive) {
          isOurProperty = prop.equals(propertyName);
        }
        else {
          isOurProperty = prop.equalsIgnoreCase(propertyName);
        }

        if(!isOurProperty) {
          buf.append(rawLine + "\n");
          continue;
        }

        propertyAlreadyExists = true;
        buf.append(propertyName + "=" + value + "\n");
      }

      // if we didn't find the property, add it
      if(!propertyAlreadyExists) {
        // An absent key is appended as the last line.
        buf.append(propertyName + "=" + value + "\n");
      }

      // write it out
      BufferedWriter writer = new BufferedWriter(new FileWriter(f));
      writer.write(buf.toString());
      writer.close();
    }
    catch(IOException e) {
    }
  }

}
