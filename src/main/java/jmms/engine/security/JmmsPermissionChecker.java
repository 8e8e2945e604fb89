/*
 * Checks permissions where an exact match or a permission ending in ".all" implies its base, for
 * example "orders.all" implies "orders".
 */
package jmms.engine.security;

import leap.lang.Strings;
import leap.web.security.permission.PermissionChecker;

/**
 * Permission checker where a permission {@code x.all} implies {@code x}.
 */
@Deprecated
public class JmmsPermissionChecker implements PermissionChecker {

	public boolean checkPermissionImplies(String[] checkingPermission,
			String impliedByPermission) {
		for(String p : checkingPermission){
			if(p.equals(impliedByPermission)){
				return true;
			}
			
			// The prefix must match with case, while the whole string is compared without case, so
			// "orders.ALL" implies "orders" but "Orders.all" does not.
			if(p.startsWith(impliedByPermission) && p.equalsIgnoreCase(impliedByPermission + ".all")){
				return true;
			}
		}
		return false;
	}

	public boolean checkPermissionImplies(String expected, String[] actual) {
		// No requirement passes; a null permission list fails any requirement.
		if(null == expected) {
			return true;
		}
		
		if(null == actual) {
			return false;
		}
		
		for(String p : actual) {
			if(p.equals(expected)) {
				return true;
			}
			
			if(p.startsWith(expected)) {
				String suffix = Strings.removeStart(p, expected);
				// Only a remaining suffix of exactly ".all", in any case, counts, so "orders.all"
				// implies "orders" but "orders.read" does not.
				if(suffix.length() > 0 && suffix.equalsIgnoreCase(".all")) {
					return true;
				}
			}
		}
		return false;
	}
	
}
