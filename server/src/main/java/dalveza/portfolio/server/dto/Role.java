/*
 * A named role with an id and a set of enabled permissions. Permissions live in a HashSet, so
 * duplicates collapse and array order is lost. createRoleFromEntity builds a role from a role
 * entity plus a separate permission-set entity.
 */
package dalveza.portfolio.server.dto;

import dalveza.esp.dto.Entity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Role implements Serializable
{
    private static final long serialVersionUID = 7890885469611841954L;
	private String name;
    private String uuid;
	private Set<UserPermission> enabledPerms = new HashSet<UserPermission>();

	/**
	 * A null array leaves the set empty; otherwise the elements are copied into a new set.
	 */
	public Role(String name, UserPermission[] enabledPerms)
    {
		this.name = name;
		if (null != enabledPerms)
			this.enabledPerms = new HashSet<UserPermission>(Arrays.asList(enabledPerms));
	}

	public Role(String name)
    {
		this.name = name;
	}

    public Role()
    {
    }

	public String getName()
    {
		return name;
	}

	public void setName(String name)
    {
		this.name = name;
	}

    public String getUuid()
    {
        return uuid;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

	/**
	 * Returns a fresh array in hash order, so editing it does not change the role.
	 */
	public UserPermission[] getEnabledPerms()
	{
		return enabledPerms.toArray(new UserPermission[]{});
	}

	/**
	 * A null argument keeps the current permissions rather than clearing them.
	 */
	public void setEnabledPerms(UserPermission[] enabledPerms)
	{
		if (null != enabledPerms)
			this.enabledPerms = new HashSet<UserPermission>(Arrays.asList(enabledPerms));
	}

	/**
	 * Matches on the enum constant's name(), whereas createRoleFromEntity maps attribute names
	 * through UserPermission.fromToken.
	 */
	public boolean isPermissionEnabled(String permName)
	{
		for (UserPermission perm : enabledPerms)
			if (perm.name().equals(permName))
				return true;

		return false;
	}

	public void enablePermission(UserPermission permName)
	{
		if (null != permName)
			enabledPerms.add(permName);
	}

	public void disablePermission(String permName)
    {
		if (null != permName)
			for (UserPermission perm : enabledPerms)
				if (perm.name().equals(permName))
				{
					enabledPerms.remove(perm);
					// Leaving the loop right after remove avoids a ConcurrentModificationException
					// when the iterator would next advance.
					break;
				}
	}

    public static Role createRoleFromEntity(Entity ent, Entity permset)
    {
        if(ent == null)
        {
            return(null);
        }

        Role role = new Role();
        dalveza.esp.dto.Attribute nameAttr = ent.getAttribute("esp.role.name");

        if (nameAttr != null)
        {
            String name = nameAttr.getValue();
            if (name != null)
            {
                role.setName(name);
            }
        }

        role.setUuid(ent.getGUID());

        if (null != permset)
        {
            Set<UserPermission> enabledPerms = new HashSet<UserPermission>();
        	dalveza.esp.dto.Attribute[] attrs = permset.getAttributes();

			if (attrs != null)
			{
				for (dalveza.esp.dto.Attribute attribute : attrs)
				{
					UserPermission perm = UserPermission.fromToken(attribute.getName());
					// Only attributes whose name resolves to a permission and whose value is
					// exactly "true" are enabled. "TRUE" and unknown names are skipped.
					if (perm != null && "true".equals(attribute.getValue()))
						enabledPerms.add(perm);
				}
				role.setEnabledPerms(enabledPerms.toArray(new UserPermission[]{}));
			}
        }

        return role;
    }
}
