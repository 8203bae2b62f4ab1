/*
 * Holds role names, page names and URL paths shared by the security code, grouped per web
 * application: PCB, directory service and PCB web UI. Each group pairs servlet listener paths and
 * context paths with file paths. Those file paths are built by appending a sub path to the group's
 * base directory, so changing a base path moves every file path in its group.
 */
package edu.stanford.prpl.impl.security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Common constants to be used between prplSecurity and
 * other security applications such as pcbWebUI.
 */
public class PRPLAuthCommon {
	private static Log log = LogFactory.getLog( PRPLAuthCommon.class );
	
	// Static variables
	public static final String GUEST_APP_ROLE = "guestapp";
	public static final String OWNER_APP_ROLE = "ownerapp";
	public static final String APP_ROLE = "app";
	public static final String PCB_ROLE = "pcb";
	public static final String DIR_SVC_ROLE = "dirsvc";
	public static final String PCB_WEBUI_ROLE = "pcbWebUI";
	
	public static final String LOGIN_PAGE = "loginpage";
	public static final String REG_SUFFIX = "reg";
	public static final String AUTH_TOKEN = "auth_token";
	public static final String REG_INDEX_PAGE = "index.jsp";
	public static final String PCB_WEBAPP_BASE_PATH = "webapp/src/main/webapp/pcb";
	
	public static final String PCB_REG_SERVLET_LISTENER = "/pcbregservlet"; 
	public static final String PCB_REG_CONTEXT_PATH = "/pcbreg"; 
	public static final String PCB_REG_SUB_PATH =  "/reg"; 
	/**
	 * Concatenates to "webapp/src/main/webapp/pcb/reg"; the RP file path below likewise ends in
	 * "/consumer".
	 */
	public static final String PCB_REG_FILE_PATH = PCB_WEBAPP_BASE_PATH + PCB_REG_SUB_PATH; 
	public static final String PCB_RP_SUB_PATH = "/consumer"; 
	public static final String PCB_RP_FILE_PATH =  PCB_WEBAPP_BASE_PATH + PCB_RP_SUB_PATH; 
	public static final String PCB_RP_SERVLET_LISTENER = "/pcbrpservlet"; 
	public static final String PCB_RP_CONTEXT_PATH = "/pcbrp"; 
	
	public static final String DIR_SVC_WEBAPP_BASE_PATH = "webapp/src/main/webapp/dirsvc";
	public static final String DIR_SVC_REG_SERVLET_LISTENER = "/dirsvcregservlet"; 
	public static final String DIR_SVC_REG_CONTEXT_PATH = "/dirsvcreg"; 
	public static final String DIR_SVC_REG_SUB_PATH =  "/reg"; 
	/**
	 * Resolves to "webapp/src/main/webapp/dirsvc/reg", following the same base-plus-sub-path
	 * pattern as the PCB group.
	 */
	public static final String DIR_SVC_REG_FILE_PATH = DIR_SVC_WEBAPP_BASE_PATH + DIR_SVC_REG_SUB_PATH; 
	public static final String DIR_SVC_RP_SUB_PATH = "/consumer"; 
	public static final String DIR_SVC_RP_FILE_PATH =  DIR_SVC_WEBAPP_BASE_PATH + DIR_SVC_RP_SUB_PATH; 
	public static final String DIR_SVC_RP_SERVLET_LISTENER = "/dirsvcrpservlet"; 
	public static final String DIR_SVC_RP_CONTEXT_PATH = "/dirsvcrp"; 
	
	public static final String PCB_WEB_UI_BASE_CONTEXT_PATH = "/www";
	/**
	 * Resolves to "/www/pcbWebUI", the base for the web UI file paths and the OP file path below.
	 */
	public static final String PCB_WEB_UI_WEBAPP_BASE_PATH = PCB_WEB_UI_BASE_CONTEXT_PATH + "/pcbWebUI";
	public static final String PCB_WEB_UI_REG_SERVLET_LISTENER = "/pcbwebuiregservlet"; 
	public static final String PCB_WEB_UI_REG_CONTEXT_PATH = "/pcbwebuireg"; 
	public static final String PCB_WEB_UI_REG_SUB_PATH =  "/reg"; 
	public static final String PCB_WEB_UI_REG_FILE_PATH = PCB_WEB_UI_WEBAPP_BASE_PATH + PCB_WEB_UI_REG_SUB_PATH; 
	public static final String PCB_WEB_UI_RP_SUB_PATH = "/consumer"; 
	public static final String PCB_WEB_UI_RP_FILE_PATH =  PCB_WEB_UI_WEBAPP_BASE_PATH + PCB_WEB_UI_RP_SUB_PATH;
	/**
	 * Built from the role name instead of the base path, so it yields "/pcbWebUI/consumer" without
	 * the "/www" prefix that PCB_WEB_UI_RP_FILE_PATH carries.
	 */
	public static final String PCB_WEB_UI_RP_CONTEXT_FILE_PATH =  "/" + PCB_WEBUI_ROLE + PCB_WEB_UI_RP_SUB_PATH;
	public static final String PCB_WEB_UI_RP_SERVLET_LISTENER = "/pcbwebuiservlet"; 
	public static final String PCB_WEB_UI_RP_CONTEXT_PATH = "/pcbwebuirp";
	
	/**
	 * Same value as REG_INDEX_PAGE, and distinct from LOGIN_PAGE, which holds "loginpage".
	 */
	public static final String LOGINPAGE = "index.jsp"; 
	public static final String OP_FORWARD_PAGE = "formRedirectionToOPLogin.jsp";
	public static final String RP_SUCCESS_PAGE = "loginSuccess.jsp"; 
	public static final String RP_FAIL_PAGE = "loginFailure.jsp"; 
	public static final String PRPLID_OID_PCB_MAP_FILE = "prplOidPcbMap.txt"; 
	
	public static final String PCB_OP_SUB_PATH = "/provider";
	public static final String PCB_OP_FILE_PATH =  PCB_WEB_UI_WEBAPP_BASE_PATH + PCB_OP_SUB_PATH;
	/**
	 * Yields "/pcbWebUI/provider", while PCB_OP_FILE_PATH yields "/www/pcbWebUI/provider".
	 */
	public static final String PCB_OP_CONTEXT_FILE_PATH =   "/" + PCB_WEBUI_ROLE + PCB_OP_SUB_PATH;
	public static final String PCB_OP_SERVLET_LISTENER = "/pcbopservlet"; 
	public static final String PCB_OP_CONTEXT_PATH = "/pcbop";
	
	public static enum AddHeaders{
		PARAMETERS,
		ATTRIBUTES
	};
}
