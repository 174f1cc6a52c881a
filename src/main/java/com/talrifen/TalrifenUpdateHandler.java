/*
 * Contract for the updating component: three sync variants take an APK, asset or local root plus a
 * resource list and return a list; download fetches one resource to a file path; success is called
 * with one resource.
 */
package com.talrifen;

import java.util.List;

public interface TalrifenUpdateHandler {
	public void setTimeout(int timeout);
	public List<TalrifenUpdateResource> sync(String rootAPK, List<TalrifenUpdateResource> resourceList) throws TalrifenUpdateException;
	public List<TalrifenUpdateResource> syncFromAsset(String rootAsset, List<TalrifenUpdateResource> resourceList) throws TalrifenUpdateException;
	public List<TalrifenUpdateResource> syncFromLocal(String rootLocal, List<TalrifenUpdateResource> resourceList) throws TalrifenUpdateException;
	public boolean download(TalrifenUpdateResource resource, String filePath) throws TalrifenUpdateException;
	public void success(TalrifenUpdateResource resource) throws TalrifenUpdateException;
}
