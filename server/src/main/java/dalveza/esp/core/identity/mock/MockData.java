/*
 * Keeps three counters (users, groups and users per group) in one shared instance and builds
 * directory entries from them on demand instead of storing records. Text commands sent to
 * handleCommand change the counters or two timing settings on IdentityServiceUpdateDelegate.
 * Lookups by DN read the number after the last hyphen and return an entry only when that number
 * lies within the current count. Group members are worked out from the user count each time a
 * group is built, so changing the counts changes what existing groups report.
 */
package dalveza.esp.core.identity.mock;

import dalveza.esp.core.identity.IdentityServiceQueryResult;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.identity.IdentityServiceUpdateDelegate;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Attribute;
import dalveza.esp.exception.EspException;

/**
 * Class to maintain and provide mock data to the Mock directory service.
 *
 */
public class MockData {

    /**
     * Mock DNs for auto-generated users and groups start with these stems.
     */
    public static final String MOCKDN_USERSTEM  = "mockuser-";
    public static final String MOCKDN_GROUPSTEM = "mockgroup-";

    /**
     * Command names matched exactly and case-sensitively by handleCommand; each expects an integer
     * parameter.
     */
    public static final String MOCKOP_ADDUSERS = "addusers";
    public static final String MOCKOP_DELUSERS = "delusers";
    public static final String MOCKOP_ADDGROUPS = "addgroups";
    public static final String MOCKOP_DELGROUPS = "delgroups";
    public static final String MOCKOP_SETUSERSPERGROUP = "setuserspergroup";
    public static final String MOCKOP_SETTIMEOUT = "settimeout";
    public static final String MOCKOP_SETASYNCDELAY = "setasyncdelay";

    /**
     * Starting values, also restored by reset: no users, one group, ten members per group.
     */
    static final int DEFAULT_NUM_USERS = 0;
    static final int DEFAULT_NUM_GROUPS = 1;
    static final int DEFAULT_USERS_PER_GROUP = 10;

    String mockHostname;

    private static MockData singleton;

    private int numUsers = DEFAULT_NUM_USERS;
    private int numGroups = DEFAULT_NUM_GROUPS;
    private int usersPerGroup = DEFAULT_USERS_PER_GROUP;


    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("MockData numUsers=");
        sb.append(numUsers);
        sb.append(" numGroups=");
        sb.append(numGroups);
        sb.append("usersPerGroup=");
        sb.append(usersPerGroup);
        return sb.toString();
    }


    /**
     * Creates the instance lazily under the class lock, so callers racing on the first call all
     * receive the same object.
     */
    public synchronized static MockData getSingleton() {
        if (null == singleton) {
            singleton = new MockData();
        }
        return singleton;
    }




    /**
     * The parameter is parsed before the command is matched, so a non-numeric or null parameter
     * throws NumberFormatException even for an unsupported command; an unsupported command only
     * logs a warning, and the debug dump is logged either way.
     */
    public synchronized void handleCommand(String command, String parameter) throws EspException {
        Integer intParam = Integer.valueOf(parameter);

        if (command.equals(MOCKOP_ADDUSERS)) {
            addUsers(intParam);
        } else if (command.equals(MOCKOP_DELUSERS)) {
            delUsers(intParam);
        } else if (command.equals(MOCKOP_ADDGROUPS)) {
            addGroups(intParam);
        } else if (command.equals(MOCKOP_DELGROUPS)) {
            delGroups(intParam);
        } else if (command.equals(MOCKOP_SETUSERSPERGROUP)) {
            setUsersPerGroup(intParam);
        } else if (command.equals(MOCKOP_SETTIMEOUT)) {
            // The two timing commands change static settings on the delegate, not this object's
            // counters, so reset does not restore them.
            IdentityServiceUpdateDelegate.setMaximumUpdateTransactionTime(intParam);
        } else if (command.equals(MOCKOP_SETASYNCDELAY)) {
            IdentityServiceUpdateDelegate.setContinuanceJobStartDelay(intParam);
        } else {
            CoreServiceLog.warn("Unsupported MockData command: " + command);
        }

        CoreServiceLog.debug("IDLOGIC Updated mock data:\n" + this.toString());
    }


    private void setUsersPerGroup(Integer intParam) {
        usersPerGroup = intParam;
    }

    private void delGroups(Integer intParam) {
        // Removing more groups than exist clamps at zero: 3 groups minus 5 leaves 0.
        numGroups -= intParam;
        if (numGroups < 0) numGroups = 0;
    }

    private void addGroups(Integer intParam) {
        numGroups += intParam;
    }

    private void delUsers(Integer intParam) {
        numUsers -= intParam;
        if (numUsers < 0) numUsers = 0;
    }

    private void addUsers(Integer intParam) {
        numUsers += intParam;
    }



    /**
     * Dispatches on the DN prefix; a DN with neither stem yields null rather than an error.
     */
    public IdentityServiceQueryResultItem getUnknownItemForDN(String dn) {
        if (dn.startsWith(MOCKDN_USERSTEM)) {
            return getMockUserForDN(dn);
        } else if (dn.startsWith(MOCKDN_GROUPSTEM)) {
            return getMockGroupForDN(dn);
        }
        return null;
    }

    public IdentityServiceQueryResultItem getMockUserForDN(String dn) {
        Integer userNumber = getItemNumberFromDN(dn);
        // Valid user numbers run from 1 to numUsers: with numUsers 3, mockuser-3 is found but
        // mockuser-0 and mockuser-4 return null; a suffix that is not a number throws
        // NumberFormatException.
        if (userNumber > 0 && userNumber <= numUsers) {
            return synthesizeUser(dn);
        }
        return null;
    }

    public IdentityServiceQueryResultItem getMockGroupForDN(String dn) {
        Integer groupNumber = getItemNumberFromDN(dn);
        if (groupNumber > 0 && groupNumber <= numGroups) {
            return synthesizeGroup(dn);
        }
        return null;
    }


    /**
     * Returns null for any input.
     */
    public IdentityServiceQueryResultItem getMockGroupWithAttribute(String attrName, String attrMatch) {
        return null;
    }


    public IdentityServiceQueryResult getAllGroups() {
        IdentityServiceQueryResult result = new IdentityServiceQueryResult();
        // Numbering starts at 1 to match the range accepted by getMockGroupForDN.
        for (int groupNumber=1; groupNumber<=numGroups; groupNumber++) {
            String dn = makeDNFromStemAndItemNumber(MOCKDN_GROUPSTEM, groupNumber);
            result.addItem(synthesizeGroup(dn));
        }
        return result;
    }

    public IdentityServiceQueryResult getAllUsers() {
        IdentityServiceQueryResult result = new IdentityServiceQueryResult();
        for (int userNumber=1; userNumber<=numUsers; userNumber++) {
            String dn = makeDNFromStemAndItemNumber(MOCKDN_USERSTEM, userNumber);
            result.addItem(synthesizeUser(dn));
        }
        return result;
    }

    public IdentityServiceQueryResult getAllUsersInGroup(String groupDN) {
        IdentityServiceQueryResult result = new IdentityServiceQueryResult();
        // Users are taken from the member attributes of a freshly built group, so the list matches
        // what the group itself reports; the group DN is not checked against numGroups.
        if (usersPerGroup > 0) {
            IdentityServiceQueryResultItem groupItem = synthesizeGroup(groupDN);
            for (Attribute attr : groupItem.getAttributes()) {
                if (attr.getName().equals("member")) {
                    result.addItem(synthesizeUser(attr.getValue()));
                }
            }
        }
        return result;
    }

    public IdentityServiceQueryResultItem getMockUserWithAttribute(String attrName, String attrMatch) {
        return null;
    }


    private IdentityServiceQueryResultItem synthesizeUser(String dn) {
        IdentityServiceQueryResultItem item = new IdentityServiceQueryResultItem();
        item.setDn(dn);
        item.addAttribute(new Attribute("objectClass", "user"));
        item.addAttribute(new Attribute("objectClass", "person"));
        item.addAttribute(new Attribute("cn", dn));
        item.addAttribute(new Attribute("sAMAccountName", dn));
        item.addAttribute(new Attribute("name", dn));
        item.addAttribute(new Attribute("userPrincipalName", dn));
        // Every identity attribute is the DN itself, and mail becomes, for example,
        // mockuser-2@mockuser-2.com.
        item.addAttribute(new Attribute("mail", dn + "@" + dn + ".com"));

        return item;
    }


    private IdentityServiceQueryResultItem synthesizeGroup(String dn) {
        IdentityServiceQueryResultItem item = new IdentityServiceQueryResultItem();
        item.setDn(dn);
        item.addAttribute(new Attribute("objectClass", "group"));
        item.addAttribute(new Attribute("name", dn));

        // When every user fits, each group lists all users 1 to numUsers in order; with zero users
        // it has no members.
        if (numUsers <= usersPerGroup) {
            for (Integer number=1; number<=numUsers; number++) {
                String userDN = makeDNFromStemAndItemNumber(MOCKDN_USERSTEM, number);
                item.addAttribute(new Attribute("member", userDN));
            }
        } else {
            getItemNumberFromDN(dn);
            // Pick members alternately from the low and the high end of the user numbers
            Integer lowNumber =  1;
            Integer highNumber = numUsers;
            // Picks alternate between the lowest and highest unused numbers: with 5 users and 3
            // per group the members are 1, 5, 2. The choice ignores the group DN, so every group
            // gets the same members.
            for (int count=0; count<usersPerGroup && count<numUsers; count++) {
                String userDN = null;
                if (count % 2 == 0) {
                    userDN = makeDNFromStemAndItemNumber(MOCKDN_USERSTEM, lowNumber);
                    lowNumber++;
                } else {
                    userDN = makeDNFromStemAndItemNumber(MOCKDN_USERSTEM, highNumber);
                    highNumber--;
                }
                item.addAttribute(new Attribute("member", userDN));
            }
        }
        return item;
    }


    private static Integer getItemNumberFromDN(String dn) {
        // With no hyphen, lastIndexOf gives -1, so the whole string is decoded; Integer.decode
        // also reads a 0x or # prefix as hexadecimal.
        int numStart = dn.lastIndexOf("-") + 1;
        String numStr = dn.substring(numStart);
        return Integer.decode(numStr);
    }

    private static String makeDNFromStemAndItemNumber(String stem, Integer number) {
        return stem + number.toString();
    }




    /**
     * Restores only the counters.
     */
    public void reset() {
        numUsers =       DEFAULT_NUM_USERS;
        numGroups = 	 DEFAULT_NUM_GROUPS;
        usersPerGroup =  DEFAULT_USERS_PER_GROUP;
    }


} // end class MockData
