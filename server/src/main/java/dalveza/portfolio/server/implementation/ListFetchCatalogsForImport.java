/*
 * Lists the catalogs that can be imported by running an external catalog dumper process. After the
 * session check, it writes a length-prefixed JSON "list catalogs" request to the process's
 * standard input, parses the JSON array the process prints, and turns each entry into a Catalog
 * with name, sizeIndex and totalAssetCount details. Any failure is rethrown as a DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ProcessUtilities;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListFetchCatalogsForImport implements Invocable<List<Catalog>>
{
    protected String sessionId;

    public ListFetchCatalogsForImport(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public List<Catalog> invoke() throws DamEspException
    {
        // The check runs before the command is built, so a rejected session never starts the
        // dumper.
        ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);

        List<String> command = new ArrayList<String>();
        command.add(ImportFetchCatalog.getCatalogDumperPath());

        // create JSON object to send "list" command,
        // exec process, and write command to its standard input
        JSONObject json = new JSONObject();

        try
        {
            json.put("command", "list catalogs");
            byte[] jsonDoc = json.toString().getBytes("UTF-8");
            byte[] length = ("" + jsonDoc.length + "\n").getBytes("UTF-8"); // length line precedes the document
            // The length counts UTF-8 bytes, not characters; the 27-byte request gives the prefix
            // "27\n", 30 bytes in all.
            byte[] inputBytes = new byte[jsonDoc.length + length.length];

            for (int i = 0; i < length.length; i++) {
                inputBytes[i] = length[i];
            }
            for (int i = 0; i < jsonDoc.length; i++) {
                inputBytes[i + length.length] = jsonDoc[i];
            }

            ByteArrayInputStream input = new ByteArrayInputStream(inputBytes);
            String returnedText = ProcessUtilities.invokeProcessPipeInputAndReadOutputIntoString(command, input);
            // The whole output must be one JSON array, or parsing throws and is wrapped below.
            JSONArray catalogs = new JSONArray(returnedText);
            List<Catalog> result = new ArrayList<Catalog>();
            for (int i = 0; i < catalogs.length(); i++) {
                Catalog cat = new Catalog();
                JSONObject jsonCat = catalogs.getJSONObject(i);
                cat.setName(jsonCat.getString("name"));
                // A missing or non-numeric key throws, failing the entire list rather than
                // skipping that catalog.
                cat.setDetails(new Attribute[]{
                    new Attribute("sizeIndex", String.valueOf(jsonCat.getLong("sizeIndex"))),
                    new Attribute("totalAssetCount", String.valueOf(jsonCat.getLong("totalAssetCount")))
                });
                result.add(cat);
            }
            return result;
        }
        catch (Exception e)
        {
            // Also covers encoding and JSON parse errors, so callers see a single exception type.
            throw DamEspException.damEspExceptionForException(e);
        }
    }
}
