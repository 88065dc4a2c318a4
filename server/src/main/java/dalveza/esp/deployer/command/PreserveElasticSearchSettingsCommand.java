package dalveza.esp.deployer.command;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.util.OSUtils;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

/**
 * PreserveElasticSearchSettingsCommand - Restores backed up Elastic Search memory settings.
 */
public class PreserveElasticSearchSettingsCommand implements Command {
  // OS dependent values.
  private static final String ES_CONFIG_FILE_MAC = "elasticsearch.in.sh";
  /**
   * Name of the backup file under the TEMP directory on Windows.
   */
  private static final String ES_CONFIG_FILE_WIN = "service.bat";
  private static final String ES_CONFIG_FILE_WIN_BACKUP = "esmem.bak";
  private static final String DEFAULT_ES_MIN_MEM = "4g";
  private static final String DEFAULT_ES_MAX_MEM = "4g";
  /**
   * Inclusive bounds in GB that getValue accepts. Megabyte values are checked against these times
   * 1024, so 4096 to 32768.
   */
  private static final int ES_MAX_MEM_GB_MAX = 32;
  private static final int ES_MIN_MEM_GB_MIN = 4;

  // Regular expressions.
  private static final String ES_MIN_MEM_REGEX_MAC = "^\\s*ES_MIN_MEM=\\S*";
  private static final String ES_MAX_MEM_REGEX_MAC = "^\\s*ES_MAX_MEM=\\S*";
  /**
   * Matches a line with a four-digit hex value holding megabytes, e.g. 0x1000. String.matches
   * needs the whole line to match, not just a prefix.
   */
  private static final String ES_MIN_MEM_REGEX_WIN = "^\\s*JvmMs\\s*REG_DWORD\\s*0x[0-9a-fA-F]{4}\\s*";
  private static final String ES_MAX_MEM_REGEX_WIN = "^\\s*JvmMx\\s*REG_DWORD\\s*0x[0-9a-fA-F]{4}\\s*";

  // Regexes for the memory lines in service.bat.
  private static final String ES_SERVICE_BAT_MIN_MEM_REGEX_WIN = "^if \"%ES_MIN_MEM%\" == \"\" set\\s*ES_MIN_MEM=.*";
  private static final String ES_SERVICE_BAT_MAX_MEM_REGEX_WIN = "^if \"%ES_MAX_MEM%\" == \"\" set\\s*ES_MAX_MEM=.*";

  // Backup location.
  private static final String BACKUP_PATH_MAC = "/Users/Shared/portfolio server files";

  /**
   * Reads the memory settings from the previously backed up ES configuration and writes them into the current ES
   * configuration file, then deletes the backup.
   */
  @Override
  public boolean execute(Context context) throws Exception {
    Path esConfigBackup = getEsConfigBackup();
    String valueMin = null;
    String valueMax = null;
    List<String> lines;

    // With nothing backed up the config is left untouched. False lets the chain go on to the next
    // command.
    if (!esConfigBackup.toFile().exists()) {
      System.out.println("No ES backup settings to restore.");
      return false;
    }

    // Set hard coded defaults in case the lines can't be found.
    valueMin = DEFAULT_ES_MIN_MEM;
    valueMax = DEFAULT_ES_MAX_MEM;
    boolean foundMin = false;
    boolean foundMax = false;
    Pattern minMemoryRegex = OSUtils.isWin() ? Pattern.compile(ES_MIN_MEM_REGEX_WIN) : Pattern.compile(ES_MIN_MEM_REGEX_MAC);
    Pattern maxMemoryRegex = OSUtils.isWin() ? Pattern.compile(ES_MAX_MEM_REGEX_WIN) : Pattern.compile(ES_MAX_MEM_REGEX_MAC);

    // Read the old values to restore them.
    lines = Files.readAllLines(esConfigBackup, Charset.forName("UTF-8"));
    if (null != lines) {
      for (String l : lines) {
        // Only the first matching line counts for each setting; later duplicates are ignored.
        if (!foundMin && l.matches(minMemoryRegex.pattern())) {
          valueMin = getValue(l, DEFAULT_ES_MIN_MEM);
          System.out.println("Found min value: " + valueMin);
          foundMin = true;
        }

        if (!foundMax && l.matches(maxMemoryRegex.pattern())) {
          valueMax = getValue(l, DEFAULT_ES_MAX_MEM);
          System.out.println("Found max value: " + valueMax);
          foundMax = true;
        }
      }
    }

    // If the min is > than the max preserve the max.
    if (toMegabytes(valueMin) > toMegabytes(valueMax)) {
      valueMin = valueMax;
    }

    // Reset flags.
    foundMin = false;
    foundMax = false;

    // Update the ES service settings.
    lines = Files.readAllLines(getEsConfig(), Charset.forName("UTF-8"));
    // The config is rewritten only when a value differs from the default. Otherwise it is left as
    // is, but the backup is still deleted.
    if (!valueMin.equals(DEFAULT_ES_MIN_MEM) || !valueMax.equals(DEFAULT_ES_MAX_MEM)) {
      System.out.println("Updating ES memory settings: " + valueMin + ", " + valueMax);
      List<String> output = new ArrayList<String>();

      if (null != lines) {
        if (OSUtils.isWin()) {
          // Switch to the service.bat patterns.
          minMemoryRegex = Pattern.compile(ES_SERVICE_BAT_MIN_MEM_REGEX_WIN, Pattern.DOTALL);
          maxMemoryRegex = Pattern.compile(ES_SERVICE_BAT_MAX_MEM_REGEX_WIN, Pattern.DOTALL);
        }

        // With else-if, a line matching both patterns is treated only as the min line. Only the
        // first occurrence of each is replaced; every other line is copied verbatim.
        for (String l : lines) {
          if (!foundMin && l.matches(minMemoryRegex.pattern())) {
            System.out.println("Matched min setting in output file.");

            // Build a new line with the current min value.
            if (OSUtils.isWin()) {
              output.add("if \"%ES_MIN_MEM%\" == \"\" set ES_MIN_MEM=" + valueMin);
            } else {
              // Keeps everything before the last '=', so "  ES_MIN_MEM=256m" becomes "
              // ES_MIN_MEM=6g".
              output.add(l.substring(0, l.lastIndexOf("=")) + "=" + valueMin);
            }
            foundMin = true;
          } else if (!foundMax && l.matches(maxMemoryRegex.pattern())) {
            System.out.println("Matched max setting in output file.");

            // Write a max line with the old value.
            if (OSUtils.isWin()) {
              output.add("if \"%ES_MAX_MEM%\" == \"\" set ES_MAX_MEM=" + valueMax);
            } else {
              output.add(l.substring(0, l.lastIndexOf("=")) + "=" + valueMax);
            }
            foundMax = true;
          } else {
            output.add(l);
          }
        }
      }

      Files.write(getEsConfig(), output, Charset.forName("UTF-8"));
    }

    // Clean up the backed up bat or config file.
    if (esConfigBackup.toFile().exists()) {
      // Removing the backup makes a later run return early with nothing to restore.
      esConfigBackup.toFile().delete();
    }

    return false;
  }

  /**
   * Get the memory setting from a config line, e.g. "4g" or "4096m".
   * @param line line containing the setting
   * @param defaultValue value used when the setting can't be used
   * @return the memory setting
   */
  private static final String getValue(String line, String defaultValue) {
    String s = null;
    String result = null;

    if (OSUtils.isWin()) {
      // Takes the text after the last "0x". A line without "0x" yields the default.
      if (-1 < line.lastIndexOf("0x")) {
        s = line.substring(line.lastIndexOf("0x")+2);
      }

      if (null != s) {
        s = s.trim();
        try {
          // Parsed as hex megabytes: 0x1800 is 6144, giving "6g"; 0x1200 is 4608, giving "4608m".
          int i = Integer.parseInt(s, 16);
          // Acceptable values are 4 to 32 GB, given in MB.
          if (ES_MIN_MEM_GB_MIN * 1024 <= i && ES_MAX_MEM_GB_MAX * 1024 >= i) {
            // number in MB, but if it's a multiple of a GB, use the GB designation.
            if (i % 1024 == 0) {
              result = String.valueOf(i/1024) + "g";
            } else {
              result = String.valueOf(i) + "m";
            }
          } else {
            System.out.println("Using default value, specified value is outside of the range of acceptable values: " + i);
            result = defaultValue;
          }
        } catch (NumberFormatException e) {
          System.out.println("Error parsing value: " + s + ", using default instead: " + defaultValue);
          result = defaultValue;
        }
      } else {
        result = defaultValue;
      }
    } else {
      // Extract and trim the line value.
      s = line.substring(line.lastIndexOf("=")+1);

      if (null != s) {
        s = s.trim();

        // Value in gigabytes.
        if (s.endsWith("g") || s.endsWith("G")) {
          try {
            int i = Integer.parseInt(s.substring(0, s.length()-1));
            if (ES_MIN_MEM_GB_MIN <= i && ES_MAX_MEM_GB_MAX >= i) {
              result = s;
            } else {
              System.out.println("Using default value, specified value is outside of the range of acceptable values: " + s);
              result = defaultValue;
            }
          } catch (Exception e) {
            System.out.println("Error parsing value: " + s + ", using default instead: " + defaultValue);
            result = defaultValue;
          }
        } else if (s.endsWith("m") || s.endsWith("M")) {
          // Value in megabytes.
          try {
            int i = Integer.parseInt(s.substring(0, s.length()-1));
            if (ES_MIN_MEM_GB_MIN*1024 <= i && ES_MAX_MEM_GB_MAX*1024 >= i) {
              result = s;
            } else {
              System.out.println("Using default value, specified value is outside of the range of acceptable values: " + s);
              result = defaultValue;
            }
          } catch (Exception e) {
            System.out.println("Error parsing value: " + s + ", using default instead: " + defaultValue);
            result = defaultValue;
          }
        } else {
          result = defaultValue;
        }
      }
    }

    return result;
  }

  /**
   * Convert a memory setting such as "4g" or "4608m" to megabytes.
   * @param value memory setting ending in g, G, m or M
   * @return the setting in megabytes
   */
  private static int toMegabytes(String value) {
    int n = Integer.parseInt(value.substring(0, value.length()-1));
    char unit = Character.toLowerCase(value.charAt(value.length()-1));
    return unit == 'g' ? n * 1024 : n;
  }

  /**
   * Get EL Search backup config file per OS.
   * @return Path of backup config or bat file.
   */
  private static final Path getEsConfigBackup() {
    Path result = null;

    if (OSUtils.isWin()) {
      // Needs the TEMP environment variable; Paths.get throws NullPointerException when it is
      // unset.
      result = Paths.get(System.getenv("TEMP"), ES_CONFIG_FILE_WIN_BACKUP);
    } else {
      result = Paths.get(BACKUP_PATH_MAC, ES_CONFIG_FILE_MAC);
    }

    return result;
  }

  /**
   * Get EL Search config file per OS.
   * @return Path of the config or bat file.
   */
  private static final Path getEsConfig() {
    Path result = null;
    // Both files live in applications/elasticsearch/bin under the server home.
    Path configDir = Paths.get(Manifest.getServerHome().getPath(), "applications", "elasticsearch", "bin");
    if (OSUtils.isWin()) {
      result = configDir.resolve(ES_CONFIG_FILE_WIN);
    } else {
      result = configDir.resolve(ES_CONFIG_FILE_MAC);
    }

    return result;
  }
}
