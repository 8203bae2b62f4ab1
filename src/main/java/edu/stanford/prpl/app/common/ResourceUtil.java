package edu.stanford.prpl.app.common;

import edu.stanford.prpl.api.BlobResource;
import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.PRPLAppClient;
import edu.stanford.prpl.api.QueryResultIterator;
import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.app.common.resource.type.Person;
import edu.stanford.prpl.app.common.resource.type.Photo;
import edu.stanford.prpl.common.Pair;
import edu.stanford.prpl.common.util.CollectionUtils;
import edu.stanford.prpl.common.util.URIUtils;
import edu.stanford.prpl.impl.ResourceImpl;
import edu.stanford.prpl.impl.datalog.QueryBuilder;
import edu.stanford.prpl.impl.security.BlobTicket;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceUtil {
	static final Log log = LogFactory.getLog(ResourceUtil.class);

	/**
 	 * Gets the download url for an image or blob resource.
 	 * 
 	 * @param resource - The resource for which to get the download url.
 	 * @return - null if no url found, or the download url otherwise.
 	 */
	public static String getDownloadURL(Resource resource) {
		String urlToReturn = null;
		
		// first check for a photoHttpURL property
		Object[] meta = resource.getMetadata(Photo.PHOTOHTTPURL_URI);
		
		if (CollectionUtils.hasElement(meta)) {
			urlToReturn = meta[0].toString();
		} else { // no photoHttpURL property so fetch the url from the BlobTicket
			BlobResource blobResource = resource.asBlobResource();
			BlobTicket bticket = (BlobTicket)blobResource.getTicket("R");
			
			List<String> blobServerURLs = bticket.getBlobServerURLs();
			if (CollectionUtils.hasElement(blobServerURLs)) {
				String s = blobServerURLs.get(0);

				try {
					URL url = new URL(s);
			        urlToReturn = url.getProtocol()
			                + "://"
			                + url.getHost()
			                + ":"
			                + (url.getPort() != -1 ? url.getPort() : url.getDefaultPort())
			                + "/blob"
			                + "?blobTicket="
			                + bticket.toString();
				} catch (MalformedURLException e) {
					log.error(e.getMessage(), e);
				}
		        
			}
			
		}
		
		log.debug("Resource URI: "
				+ resource.getURI()
				+ " \t "
				+ "Download URL:"
				+ urlToReturn);

		return urlToReturn;
	}	
	
	/**
	 * Gets a Person object corresponding to a Person with a given list
	 * of names (fullName) or email addresses.
	 * 
	 * @param prplAPI - The prpl app client API.
	 * @param names - An array of names (fullName) values to match.
	 * @param emails - An array of email address values to match.
	 * @return a Person corresponding to a person matching the given names and emails, if exists, otherwise null.
	 */
	public static Person getPersonByNamesOrEmails(PRPLAppClient prplAPI, String[] names, String[] emails) {
		
		String query = 
			"SELECT ?s WHERE {  ?s <http://prpl.stanford.edu/#fullName> ?name . \n ?s <http://prpl.stanford.edu/#emailAddress> ?email . \n FILTER (  ";
		StringBuilder queryBuilder = new StringBuilder(query);
		
		// JSON's string escapes are also those of a SPARQL string literal.
		for (String name: names) {
			queryBuilder.append("?name = \"" + Util.escapeJSON(name) + "\"");
			queryBuilder.append(" || ");			
		}
		for (String email : emails) {
			queryBuilder.append("?email = \"" + Util.escapeJSON(email) + "\"");
			queryBuilder.append(" || ");
		}		
		queryBuilder.delete(queryBuilder.length() - 3, queryBuilder.length());
		queryBuilder.append(") \n }");
		query = queryBuilder.toString();
		log.debug(query);
		
        QueryResultIterator qr = prplAPI.runQueryOn(query, prplAPI.getOwnerIdentity());

        // only return the first item in the list
        if (qr.hasNext()) {
        	QueryResultIterator.Solution solution = qr.next();
			
			Object value = solution.get("s");
			
			if (value instanceof Resource) {
				return new Person((Resource)value);
			}
        }
        
		return null;
	}
	
	/**
	 * Gets a Person object corresponding to a Person with a given
	 * name (fullName), if exists. If create is set to true and person
	 * with given name does not exist, then a new person resource is
	 * created and returned.
	 * 
	 * @param prplAPI - The prpl app client API.
	 * @param name - The name (fullName) value to match against.
	 * @param create - Set to true to create a new Person resource for the given name, if a person with that name does not exist.
	 * @return a Person corresponding to a person with the given name, if exists, otherwise null.
	 */
	public static Person getPersonByName(PRPLAppClient prplAPI, String name, boolean create) {
		String query = 
			"SELECT ?s WHERE {  ?s <http://prpl.stanford.edu/#fullName> \"" + Util.escapeJSON(name) + "\"^^xsd:string. \n" +
			"}";
		log.debug(query);
		
        QueryResultIterator qr = prplAPI.runQuery(query);

        // only return the first item in the list
        if (qr.hasNext()) {
			QueryResultIterator.Solution solution = qr.next();
			
			Object value = solution.get("s");
			
			if (value instanceof Resource) {
				return new Person((Resource)value);
			}
        }
        
        Person p = null;
        if (create) {
        	// create the new Resource of type Person
        	log.debug("Creating resource " + name);
        	Resource r = prplAPI.createResource();

        	r.beginBatch();
    		r.addType(Person.CLASS_NAME_URI);
    		r.setName(name);
    		p = new Person(r);
    		p.setFullName(name);
    		r.commitBatch();
        }
        
		return p;
	}

	
	/**
	 * Gets a Person object corresponding to a Person with a given
	 * email address, if exists. If create is set to true and person
	 * with given email address does not exist, then a new person resource is
	 * created and returned.
	 * 
	 * @param prplAPI - The prpl app client API.
	 * @param email - The email address value to match against.
	 * @param create - Set to true to create a new Person resource for the given email address, if a person with that email address does not exist.
	 * @return a Person corresponding to a person with the given email address, if exists, otherwise null.
	 */
	public static Person getPersonByEmail(PRPLAppClient prplAPI, String email, boolean create) {
		String query = 
			"SELECT ?s WHERE {  ?s <http://prpl.stanford.edu/#emailAddress> \"" + Util.escapeJSON(email) + "\"^^xsd:string. \n" +
			"}";
		log.debug(query);
		
        QueryResultIterator qr = prplAPI.runQuery(query);

        // only return the first item in the list
        if (qr.hasNext()) {
			QueryResultIterator.Solution solution = qr.next();
			
			Object value = solution.get("s");
			
			if (value instanceof Resource) {
				return new Person((Resource)value);
			}
        }
        
        Person p = null;
        if (create) {
        	// create the new Resource of type Person
        	log.debug("Creating resource " + email);
        	Resource r = prplAPI.createResource();

        	r.beginBatch();
    		r.addType(Person.CLASS_NAME_URI);
    		p = new Person(r);
    		p.setEmailAddress(email);
    		r.commitBatch();
        }
        
		return p;
	}
	
	private static int getOutCount(Person p) {
		Object[] values = p.asResource().getMetadata("http://prpl.stanford.edu/#outcount");
		int outCount = 0;
		if (values != null && values.length > 0) {
			outCount = (Integer) values[0];
		}
		return outCount;
	}
	
	private static String getName(Person p) {
		String name = "";
		Object[] values = p.getFullName();

		if (values != null && values.length > 0) {
			name = (String) values[0];
		}
		return name;
	}

	/**
	 * Returns all persons perceived to be in your PCB.
	 * 
	 * @param prplAPI - The prpl app client API.
	 * @return a list of Person objects.
	 */

	public static List<Person> getAllPersons(PRPLAppClient prplAPI) {
		List<Person> result = new ArrayList<Person>();

		String query = "SELECT ?person WHERE { ?person rdf:type prpl:Person. }";
		log.debug(query);

		QueryResultIterator qr = prplAPI.runQuery(query);

		// now sort them by outcount and name

		List<PersonCount> sortList = new ArrayList<PersonCount>();

		while (qr.hasNext()) {
			QueryResultIterator.Solution solution = qr.next();
			Object value = solution.get("person");
			if (value instanceof Resource) {
				Person p = new Person((Resource) value);

				sortList.add(new PersonCount(getOutCount(p), getName(p), p));

			}
		}

		Collections.sort(sortList);

		for (PersonCount pc : sortList) {
			result.add(pc.person);
		}
		log.debug(result.size() + " results found");
		return result;
	}

	/**
	 * Sorts persons by outcount (descending), then by name.
	 */
	public static List<Person> sortPersons(List<Person> persons) {
		List<PersonCount> sortPersons = new ArrayList<PersonCount>();
		List<Person> result = new ArrayList<Person>();

		for (Person p : persons) {
			sortPersons.add(new PersonCount(getOutCount(p), getName(p), p));
		}

		Collections.sort(sortPersons);

		for (PersonCount pc : sortPersons) {
			result.add(pc.person);
		}
		return result;
	}
	
	static class PersonCount implements Comparable{
		int outCount;
		String name;
		Person person;
		
		public PersonCount(int outc, String n, Person p) {
			person=p;
			name=n;
			outCount=outc;
		}

		@Override
		public int compareTo(Object o) {
			PersonCount pc = (PersonCount) o;
			if (outCount > pc.outCount) {
				return -1;
			} else if (outCount < pc.outCount){
				return 1;
			} else {
				return name.toLowerCase().compareTo(pc.name.toLowerCase());
			}
		}
	}
	

	/**
	 * Returns the Person object representing the owner of this PCB.
	 * The following logic is followed:
	 * 1. If existing Resource of type Person has with property
	 *    isPCBOwner, then return that object.
	 * 2. Else, create a new Resource of type Person, and make it
	 *    have a property isPCBOwner
	 * 
	 * @param prplAPI - The prpl app client API.
	 * @return PCB owner.
	 */
	public static Person getSelfAsPerson(PRPLAppClient prplAPI) {

		String query = "SELECT ?person WHERE { ?person prpl:isPCBOwner ?o .}";
		log.debug(query);

		QueryResultIterator qr = prplAPI.runQuery(query);
		if (qr.hasNext()) {
			QueryResultIterator.Solution solution = qr.next();
			if (qr.hasNext()) {
				log.warn("ERROR: Multiple person objects with isPCBOwner");
			}
			log.debug("Existing pcb owner resource");
			Object value = solution.get("person");
			return new Person((Resource) value);
		} else {
			log.debug("Creating pcb owner resource");
			// Add a new resource of type person
			String email = prplAPI.getOwnerIdentity().getKey();
			String name = prplAPI.getOwnerIdentity().getName();
			Resource r = prplAPI.createResource();
			r.beginBatch();
			Person p = new Person(r);
			r.addType(Person.CLASS_NAME_URI);
			p = new Person(r);
			p.asResource().setName(name);
			p.setEmailAddress(email);
			p.addFullName(name);
			p.asResource().addMetadata("http://prpl.stanford.edu/#isPCBOwner",
					new Object[] { new Integer(1) });
			r.commitBatch();
			return p;
		}
	}
	
	public static boolean isPCBOwner(Person p) {
		Object[] values = p.asResource().getMetadata("http://prpl.stanford.edu/#isPCBOwner");
		if (values != null && values.length > 0) {
			return true;
		}
		return false;
	}
	
	public static String getJSONForPerson(Person p, boolean isOwner) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		Object [] values = p.getFullName();
		sb.append("\"fullName\": [");
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				sb.append("\"" + Util.escapeJSON((String)values[i]) + "\"");
				if (i < values.length-1) {
					sb.append(",");
				}
			}
		}
		sb.append("]");

		// profile pic - persons without one get no JSON
		values = p.getProfilePhoto();
		boolean haveProfilePhoto = false;
		if (values != null && values.length > 0 && values[0] instanceof Resource) {
			sb.append(", ");
			haveProfilePhoto=true;
			Photo photo = new Photo((Resource)values[0]);
			Object [] tnURLs = photo.getThumbnailHttpURL();
			Object [] photoURLs = photo.getPhotoHttpURL();
			String tnURL = (tnURLs.length > 0) ? ((String)tnURLs[0]) : "";
			String photoURL = (photoURLs.length > 0) ? ((String)photoURLs[0]) : "";
			sb.append("\"profilePhotoURL\":\"" + photoURL + "\",");
			sb.append("\"profilePhotoTNURL\":\"" + tnURL + "\"");
		}

		if (!haveProfilePhoto) return "";
		sb.append(", \"isOwner\": " + (isOwner?"true":"false"));			
		values = p.getFBStatus();
		sb.append(", \"fbStatus\": [");
		if (values != null && values.length > 0) {
			for (int i = 0; i < values.length; i++) {
				sb.append("\"" + Util.escapeJSON((String)values[i]) + "\"");
				if (i < values.length-1) {
					sb.append(",");
				}
			}

		}
		sb.append("]");
		sb.append(", \"inCount\": ");
		values = p.asResource().getMetadata("http://prpl.stanford.edu/#incount");
		if (values != null && values.length > 0) {
			sb.append((Integer)values[0]);
		} else {
			sb.append(0);
		}
		
		sb.append(", \"outCount\": ");
		values = p.asResource().getMetadata("http://prpl.stanford.edu/#outcount");
		if (values != null && values.length > 0) {
			Integer outCountObj = (Integer)values[0];
			int outCountValue = outCountObj.intValue();
			if (outCountValue == 0 && !isOwner) {
				return "";
			}
			sb.append(outCountObj);
		} else {
			sb.append(0);
		}
		
		// email
		sb.append(", \"emailAddress\":[");
		values = p.getEmailAddress();
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				sb.append("\"" + Util.escapeJSON((String)values[i]) + "\"");
				if (i < values.length-1) {
					sb.append(",");
				}
			}
		}
		sb.append("]");
		
		sb.append(", \"phoneNumber\":[");
		values = p.getPhoneNumber();
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				sb.append("\"" + Util.escapeJSON((String)values[i]) + "\"");
				if (i < values.length-1) {
					sb.append(", ");
				}
			}
		}
		sb.append("]");
		sb.append("}");

		return sb.toString();
	}
	
	public static String getPersonPicHTML(Person p) {
		StringBuilder sb = new StringBuilder();
		boolean haveProfilePhoto = false;
		if (p != null) {
			Object [] values = p.getProfilePhoto();
			if (values != null && values.length > 0 && values[0] instanceof Resource) {
				haveProfilePhoto = true;
				Photo photo = new Photo((Resource)values[0]);
				Object [] tnURLs = photo.getThumbnailHttpURL();
				Object [] photoURLs = photo.getPhotoHttpURL();
				String tnURL = (tnURLs.length > 0) ? ((String)tnURLs[0]) : "none";
				String photoURL = (photoURLs.length > 0) ? ((String)photoURLs[0]) : "none";
				sb.append("<a href=\"" + escapeHTML(photoURL) + "\">");
				sb.append("<img src=\"" + escapeHTML(tnURL) + "\"/>");
				sb.append("</a>");
			}
		}
		if (!haveProfilePhoto) {
			sb.append("<img height=\"32\" width=\"50\" src=\"http://static.ak.fbcdn.net/pics/d_silhouette.gif\"/>");
		}
		return sb.toString();
	}
	
	public static String getHTMLForPerson(Person p) {
		StringBuilder sb = new StringBuilder();
		String name = p.asResource().getName();
		sb.append("<tr>");
		sb.append("<td style=\"border-bottom:solid 1px\">");
		sb.append (getPersonPicHTML(p));
		sb.append(" </td>\n");
		sb.append("<td style=\"border-bottom:solid 1px\">");
		sb.append("<b>" + escapeHTML(name) + "</b>");

		Object[] values = p.getFBStatus();
		if (values != null && values.length > 0) {
			String status = (String) values[0];
			if (status != null) {
				sb.append(" " + escapeHTML(status));
			}
		}
		sb.append("<br/>");

		values = p.getEmailAddress();
		if (values != null) {
			for (Object item : values) {
				sb.append(escapeHTML(item) + "<br/>");
			}
		}
		values = p.getPhoneNumber();
		if (values != null) {
			for (Object item : values) {
				sb.append(escapeHTML(item) + "<br/>");
			}
		}

		sb.append("</td></tr>");
		return sb.toString();
	}

	public static String getHTMLForResource(PRPLAppClient prplAPI, Resource r) throws UnsupportedEncodingException {

		StringBuilder sb = new StringBuilder();
		// TODO factor tags, and name into getHTMLForResource

		// header - author
		// body - photo, status message, etc

		// owner
		Identity owner = r.getOwner();

		// date
		Calendar created = r.getCreatedDate();

		String date = displayStringForDate(created);

		if (isPhoto(r)) {
			// disambiguate owner to be a person record in our db
			// so that we get pic and extract name

			Person p = mapIdentityToPerson(prplAPI, owner);
			String ownerHTML = owner.getKey();
			if (p != null) {
				ownerHTML = getPersonPicHTML(p) + " <b>" + escapeHTML(owner.getName())
						+ "</b> posted a picture ";
			} else {
				ownerHTML = getPersonPicHTML(p) + " <b>" + escapeHTML(owner.getKey())
						+ "</b> posted a picture";
			}

			// photo - we should display it bigger
			// later: sometimes the photo is irrelevant and distracting
			String imageURL = "../blobfetch?prpl_uri="+java.net.URLEncoder.encode(r.getURI()) + "&type=thumbnail";
			String imageURLFull = "../blobfetch?prpl_uri="+java.net.URLEncoder.encode(r.getURI()) + "&type=blob";
			String imageHTML = "<a href=\"" + imageURLFull +
			"\"> <img src=\"" + imageURL + "\"></a>";
			imageHTML = imageHTML + "<small><a href='browsePhotosPiclensSimilar.jsp?photoURI="
					+ java.net.URLEncoder.encode(r.getURI(),"UTF-8")
					+ "'>More like this</a></small>";
			sb.append(ownerHTML + "\n" + imageHTML + "\n");

		} else if (isStatus(r)) {
			

			Person p = mapIdentityToPerson(prplAPI, owner);
			String ownerHTML = owner.getKey();
			if (p != null) {
				ownerHTML = getPersonPicHTML(p) + " <b>" + escapeHTML(owner.getName())
						+ "</b>";
			} else {
				ownerHTML = getPersonPicHTML(p) + " <b>" + escapeHTML(owner.getKey())
						+ "</b>";
			}

			String status = getStringMetadata(r, "http://prpl.stanford.edu/#status");
			sb.append(ownerHTML + "\n" + escapeHTML(status) + "\n");
		}

		if (isStatus(r)
				|| isPhoto(r)) {
			sb.append("<br/>");
			sb.append("<span class=\"hint\">" + date + "<br/>\n");
			// tags
			String[] tags = r.getTags();
			if (tags.length > 0) {
				sb.append("Tags: ");
				for (String tag : tags) {
					sb.append(escapeHTML(tag) + " ");
				}
				sb.append("<br/>\n");
			}

			sb.append("</span>\n");
		}
		return sb.toString();

	}
	private static String escapeHTML(Object value) {
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	public static Map<Identity, List<Person>> findCommonContactsDatalog(PRPLAppClient prplAPI) {
		Map<Identity, List<Person>> map = new LinkedHashMap<Identity, List<Person>>();
		String prplKey = prplAPI.getOwnerIdentity().getKey();
		
		QueryBuilder qb = new QueryBuilder();
		try {
			qb.stmtAdd("CommonContact(?friend, ?person)?");
			qb.stmtAdd("CommonContact(?own, ?p):- OwnerHash(?p, ?v), RemotePersonHash(?own, ?v).");
			qb.stmtAdd("Identity(?p):-(?p a '<http://prpl.stanford.edu/#Identity>').");
			qb.stmtAdd("RemotePersonHash(?own, ?v):-Identity(?own),OwnerHashReduced[?own](?v).");
			qb.stmtAdd("OwnerHashReduced(?v):-OwnerHash(_,?v).");
			qb.stmtAdd("OwnerHash(?p, ?v):-PersonHash(owner, ?p, ?v), (?p a '<http://prpl.stanford.edu/#Person>').");
			qb.stmtAdd("PersonHash(?own, ?p, ?v):-(?x1, '<http://prpl.stanford.edu/#emailHashValue>', ?v), (?p, '<http://prpl.stanford.edu/#hashEmailAddress>', ?x1), (?x1, '<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>', '<http://prpl.stanford.edu/#emailHash>'), (?x1, '<http://prpl.stanford.edu/#owner>', ?own).");		
		} catch (Exception ex) {
			log.warn(ex);
		}
		
		log.debug("Starting query: " + qb.toString());
		QueryResultIterator qr = prplAPI.runDatalogQuery(qb.toString());
		log.debug("Finished query");
		while(qr.hasNext()) {
			QueryResultIterator.Solution solution = qr.next();
			
			
			Object o = solution.get("friend");
			if (!(o instanceof Identity)) {
				log.debug("FLAG! ERROR! FLAG! ERROR! probably old PCB!! " + o);
				continue;
			}
			Identity friend = (Identity)o;
			if (friend.getKey().equals(prplKey)) {
				log.debug("Tis me");
				continue;
			}
			
			o = solution.get("person");
			if (!(o instanceof Resource)) continue;
			Resource r = (Resource)o;
			Person p = new Person(r);
			p.getEmailAddress();
			
			List<Person> list = map.get(friend);
			if (list == null) {
				list = new ArrayList<Person>();
				map.put(friend, list);
			}
			list.add(p);
		}
		
		return map;
	}


	
	/**
	 * Finds common contacts by matching hash values.
	 * Returns a map with friend identity as key, and the list of matching Person objects as value.
	 */
	public static Map<Identity, List<Person>> findCommonContacts(PRPLAppClient prplAPI) {
		Map<Identity, List<Person>> map = new LinkedHashMap<Identity, List<Person>>();
		String prplKey = prplAPI.getOwnerIdentity().getKey();
		
		String query = "select distinct ?person ?friend where {" + "?x1 prpl:emailHashValue ?v ." + "?x2 prpl:emailHashValue ?v ."
				+ "?x1 prpl:owner <prpl://identity/#" + prplKey + "> ." + "?x2 prpl:owner ?friend ."
				+ "?person prpl:hashEmailAddress ?x1. "
				+ "?person prpl:fullName ?name."
				+ "?person prpl:emailAddress ?email."
				+ "FILTER (?friend != <prpl://identity/#"
				+ prplKey + ">) ." + "}";
		log.debug("Starting query: " + query);
		QueryResultIterator qr = prplAPI.runQuery(query);
		log.debug("finished query");
		while (qr.hasNext()) {
			QueryResultIterator.Solution solution = qr.next();
			Object o = solution.get("friend");
			if (!(o instanceof Identity)) {
				log.warn("FLAG! ERROR! probably old PCB: " + o);
				continue;
			}
			Identity friend = (Identity) o;
			o = solution.get("person");
			if (!(o instanceof Resource))
				continue;
			Resource r = (Resource) o;
			Person p = new Person(r);
			p.getEmailAddress();

			List<Person> list = map.get(friend);
			if (list == null) {
				list = new ArrayList<Person>();
				map.put(friend, list);
			}
			list.add(p);
		}
		return map;
	}

	private static class PhotoDate implements Comparable {
		Calendar date;
		Photo photo;

		public PhotoDate(Calendar c, Photo p) {
			photo = p;
			date = c;
		}

		@Override
		public int compareTo(Object o) {
			PhotoDate pd = (PhotoDate) o;
			if (date.after(pd.date)) {
				return -1;
			} else if (date.before(pd.date)) {
				return 1;
			}
			return 0;
		}
	}

	public static List<Photo> getAllPhotos(PRPLAppClient prplAPI) {
		List<Photo> result = new ArrayList<Photo>();

		String query = "SELECT ?photo WHERE { ?photo rdf:type prpl:Photo. }";
		log.debug(query);

		QueryResultIterator qr = prplAPI.runQuery(query);

		// now sort them by date
		List<PhotoDate> sortPhotos = new ArrayList<PhotoDate>();

		while (qr.hasNext()) {
			QueryResultIterator.Solution solution = qr.next();
			Object value = solution.get("photo");
			if (value instanceof Resource) {
				Photo p = new Photo((Resource) value);
				Calendar c = p.asResource().getCreatedDate();
				sortPhotos.add(new PhotoDate(c, p));
			}
		}

		Collections.sort(sortPhotos);

		for (PhotoDate pd : sortPhotos) {
			result.add(pd.photo);
		}
		log.debug(result.size() + " results found");
		return result;
	}

	public static String getHTMLForPiclensOfPhotos(List<Photo> photos, String prefix, String fullPath)
			throws IOException {
		String photoRSSFile = prefix + ".photos.rss";
		PrintWriter photoRSS = new PrintWriter(new FileWriter(
				fullPath + ".photos.rss"));
		photoRSS.println(photoRSSHeader);
		StringBuilder sb = new StringBuilder();

		log.debug("Piclens: " + photos.size() + " photos");
		for (Photo p : photos) {
			// if local we want to put up the local name to save bandwidth
			// we need an alias like localtnaddr
			// this means w e need to be able to serve up local files
			String imageURL = null;
			String tnURL = null;
			Object[] values = p.getPhotoHttpURL();

			String resourceName = p.asResource().getURI();
			String prplId = new String();
			try {
				prplId = resourceName.substring("prpl://resource/".length(), p.asResource().getURI().indexOf("#"));
			} catch (Exception e) {
				log.error("Parsing error!!!! " + p.asResource().getURI(), e);
			}
			if (values != null && values.length > 0) {
				imageURL = (String) values[0];
			} else {
				String encodedURI = URLEncoder.encode(p.asResource().getURI(),"UTF-8");
				encodedURI = encodedURI.replace("%", "%25");
				log.debug(encodedURI);
				
				imageURL = "../blobfetch?prpl_uri=" + encodedURI + "&type=blob"
						+ "&prpl_id=" + prplId + "&prpl_name=" + "foo";
			}
			values = p.getThumbnailHttpURL();
			if (values != null && values.length > 0) {
				tnURL = (String) values[0];
			} else {
				String encodedURI = URLEncoder.encode(p.asResource().getURI(),"UTF-8");
				encodedURI = encodedURI.replace("%", "%25");
				log.debug(encodedURI);
				
				tnURL = "../blobfetch?prpl_uri=" + encodedURI + "&type=blob"
						+ "&prpl_id=" + prplId + "&prpl_name=" + "foo";

			}

			log.debug("Photourl : " + imageURL + " tnurl = " + tnURL);

			if (tnURL != null && imageURL != null) {
				photoRSS
						.printf(
								"<item>\n<title>%s</title>\n<media:description>%s</media:description>\n"
										+ "<link>%s</link>\n"
										+ "<media:thumbnail url=\"%s\"/>\n"
										+ "<media:content url=\"%s\"/>\n</item>\n\n",
								escapeHTML(p.asResource().getName()), "description",
								escapeHTML(imageURL), escapeHTML(tnURL), escapeHTML(imageURL));
			}
		}
		photoRSS.println(photoRSSFooter);
		photoRSS.close();
		sb.append("<html><body>");
		final Formatter formatter = new Formatter(sb);
		formatter.format(piclensFormat, photoRSSFile, photoRSSFile);
		sb.append("</body></html>");
		return sb.toString();
	}

	
	public static Resource getPhotoIfExists(PRPLAppClient prplAPI, String imageURL) {
		String dupCheckQuery = "SELECT ?photo WHERE { ?photo rdf:type prpl:Photo. ?photo <http://prpl.stanford.edu/#photoHttpURL> \"" + Util.escapeJSON(imageURL) + "\"^^xsd:string }";
		log.debug(dupCheckQuery);
		QueryResultIterator qr = prplAPI.runQuery(dupCheckQuery);
		
		if (qr.hasNext()) {
			QueryResultIterator.Solution solution = qr.next();
			Object value = solution.get("photo");
			if (value instanceof Resource) {
				return (Resource)value;
			}
		}
		
        return null;			
	}
	
	public static List<Photo> sortPhotos(List<Photo> photos) {
		List<PhotoDate> sortPhotos = new ArrayList<PhotoDate>();
		List<Photo> result = new ArrayList<Photo>();

		for (Photo p : photos) {
			Calendar c = p.asResource().getCreatedDate();
			sortPhotos.add(new PhotoDate(c, p));
		}

		Collections.sort(sortPhotos);

		for (PhotoDate pd : sortPhotos) {
			result.add(pd.photo);
		}
		return result;

	}

	public static boolean hasType(Resource r, String typeToTest) {
		String [] types = r.getTypes();
		for (String type : types) {
			if (type.equals(typeToTest)) return true;
		}
		return false;
	}

	public static String getStringMetadata(Resource r, String propertyName) {
		Object[] props = r.getMetadata(propertyName);
		if (props == null || props.length < 1) {
			return "<NONE>";
		}
		return (String) props[0];
	}

	public static Person mapIdentityToPerson(PRPLAppClient prplAPI, Identity id) {
		Person ownerP = getPersonByName(prplAPI, id.getName(), false);
		if (ownerP == null) {
			ownerP = getPersonByEmail(prplAPI, id.getKey(), false);
		}
		return ownerP;
	}

	/**
	 * A crude implementation for now. We may wish include friends stuff /
	 * limiting the range / limiting the type later.
	 * 
	 * @param startTimeMillis
	 *            e.g. 0
	 * @param endTimeMillis
	 *            e.g. System.currentTimeMillis()
	 * @return up to 15 resources in the range, newest first
	 */
	public static List<Resource> getResourcesInTimeRange(PRPLAppClient prplAPI,
			long startTimeMillis, long endTimeMillis) {
		// run query
		String myID = prplAPI.getOwnerID();

		String query = "AllFeeds(?rURI, ?createdDate, ?f)?\n"
				+ "AllFeeds(?rURI, ?createdDate, ?f):-Feed[?f](?rURI, ?createdDate), Friends(?f).\n"
				+ "AllFeeds(?rURI, ?createdDate, '"
				+ URIUtils.getIdentityURI(myID) + "'):-Feed(?rURI, ?createdDate).\n" + "Feed(?rURI, ?createdDate):- "
								+ "(?rURI a '<http://prpl.stanford.edu/#Resource>'), "
								+ "(?rURI, '<http://prpl.stanford.edu/#createdDate>', ?createdDate).\n"
				+ "Friends(?f):-(?f a '<http://prpl.stanford.edu/#Identity>').";
		System.err.println(URIUtils.getIdentityURI(myID));

		Set<Pair<Resource, Calendar>> resultSet = new TreeSet<Pair<Resource, Calendar>>(
				new Comparator<Pair<Resource, Calendar>>() {
					@Override
					public int compare(Pair<Resource, Calendar> o1,
							Pair<Resource, Calendar> o2) {
						Calendar c1 = o1.getSecond();
						Calendar c2 = o2.getSecond();
						// equal times are told apart by URI, so that the set keeps both
						int c = c2.compareTo(c1);
						return c != 0 ? c : o1.getFirst().getURI().compareTo(o2.getFirst().getURI());
					}
				});

		List<Resource> result = new ArrayList<Resource>();
		QueryResultIterator rIter = prplAPI.runDatalogQuery(query);
		while (rIter.hasNext()) {
			QueryResultIterator.Solution s = rIter.next();
			Resource r = (Resource) s.get("rURI");
			GregorianCalendar c = (GregorianCalendar) s.get("createdDate");
			// a negative bound means no limit on that side
			long rTime = c.getTime().getTime();
			if (startTimeMillis >= 0 && startTimeMillis > rTime)
				continue;
			if (endTimeMillis >= 0 && endTimeMillis < rTime)
				continue;
			// sort by time give a handful of resources you can dig deep
			resultSet.add(new Pair<Resource, Calendar>(r, c));
		}
		int count = 0;
		Iterator<Pair<Resource, Calendar>> iter = resultSet.iterator();
		while (iter.hasNext()) {
			result.add(iter.next().getFirst());
			if (++count == 15)
				break;
		}
		return result;
	}

	public static Resource getResourceOfType(PRPLAppClient prplAPI, String type) {
		// this could be perhaps be done with a simple query?
		// maybe we lack type histories, so this only works if there's a single
		// type per resource?
		List<Resource> rs = prplAPI.getAllResourcesByPropertyValue(
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#type", type);
		if (rs != null && rs.size() != 0) {
			return rs.get(0);
		} else
			return null;
	}

	// for each hash bag, get the hash value. each contact holds one value
	// could perhaps move to prplAPI.
	//
	// args: prpl conn, type e.g. "emailAddress"
	// the list of actual values of this hash
	// the list of origin userIDs
	public static List<Pair<Identity, String>> intersect(PRPLAppClient prplAPI,
			String type) {
		// hash bag with type = type
		String hashBagType = "<http://prpl.stanford.edu/#Hash-" + type + ">";
		String hashValueProp = "<http://prpl.stanford.edu/#hash>";

		String originalResourceHashProp = "<http://prpl.stanford.edu/#" + type + "-hashValue>";
		String originalResourceProp = "<http://prpl.stanford.edu/#" + type + ">";
		

		// owner will have the same hashed value for emails in a bag.
		// people could have the same one legitimately
		String query = "SameHash(?f, ?h)?\n"
				+ "SameHash(?f, ?h) :- HasHash(?h), HasHash[?f](?h), "
								+ "Friends(?f).\n"
				+ "HasHash(?h) :- (?hashbag, '" + hashValueProp
								+ "' ,?h), (?hashbag a '" + hashBagType
								+ "').\n"
				+ "Friends(?f):-(?f a '<http://prpl.stanford.edu/#Identity>').\n";
		log.debug(query);
		List<Pair<Identity, String>> result = new ArrayList<Pair<Identity, String>>();
		QueryResultIterator rIter = prplAPI.runDatalogQuery(query);
		while (rIter.hasNext()) {
			QueryResultIterator.Solution s = rIter.next();
			Identity f = (Identity) s.get("f");
			String h = (String) s.get("h");
			String v = lookupHashValue(prplAPI, h, type);
			result.add(new Pair<Identity, String>(f, v));
		}
		return result;
	}

	static String lookupHashValue(PRPLAppClient prplAPI, String hash,
			String type) {
		String originalResourceHashProp = "<http://prpl.stanford.edu/#" + type + "-hashValue>";
		String originalResourceProp = "<http://prpl.stanford.edu/#" + type + ">";

		String query = "ResourceHash(?rURI, ?value)?\n"
				+ "ResourceHash(?rURI, ?value) :- (?rURI, '" + originalResourceHashProp + "','" + hash + "'), "
								+ "(?rURI, '" + originalResourceProp + "' , ?value).";
		QueryResultIterator rIter = prplAPI.runDatalogQuery(query);
		if (rIter.hasNext()) {
			QueryResultIterator.Solution s = rIter.next();
			String v = (String) s.get("value");
			return v;
		} else {
			return null;
		}
	}
	
	public static List<String> getPropertiesWithHashBags(PRPLAppClient prplAPI) {
		String hashBagType = "http://prpl.stanford.edu/#HashBag";
		List<Resource> allHashBags = prplAPI.getAllResourcesByPropertyValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#type", hashBagType);
		List<String> typesOfHashBags = new ArrayList<String> ();
		
		for (Resource hashBag : allHashBags) {
			for (String type : hashBag.getTypes()) {
				if (!type.equals(hashBagType)) {
					// e.g. http://prpl.stanford.edu/#Hash-emailAddress
					String prefix = "http://prpl.stanford.edu/#Hash-";
					if (type.startsWith(prefix))
					{
						typesOfHashBags.add(type.replace(prefix, ""));
						break;
					}
				}
			}
		}
		return typesOfHashBags;
	
	
	}

	public static boolean isPhoto(Resource r) {
		return hasType(r, Photo.CLASS_NAME_URI);
	}

	public static boolean isStatus(Resource r) {
		return hasType(r, "http://prpl.stanford.edu/#Status");
	}
	
	
	static public String displayStringForDate(Calendar c) {
		if (c == null) {
			return "";
		}
		int hour = c.get(Calendar.HOUR);
		if (hour == 0) {
			hour = 12;
		}
		int min = c.get(Calendar.MINUTE);
		String minStr = String.format("%02d", min);
		String dateString = c.getDisplayName(
				Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()) + ", " + c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale
						.getDefault()) + " " + c.get(Calendar.DATE) + " " + hour + ":" + minStr + ((c.get(Calendar.AM_PM) > 0) ? "pm" : "am");
		return dateString;
	}

	private static List<String> getSystemProperties() {
		
		
		List<String> systemProps = new ArrayList<String>();
		systemProps.add(ResourceImpl.MODIFIED_DATE_URI);
		systemProps.add(ResourceImpl.OWNER_URI);
		systemProps.add(ResourceImpl.CREATED_DATE_URI);
		systemProps.add("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
		systemProps.add(ResourceImpl.NAME_URI);
		systemProps.add(ResourceImpl.TAG_URI);		
		systemProps.add("http://prpl.stanford.edu/#status");
		systemProps.add("http://prpl.stanford.edu/#comment");
		return systemProps;
	}
	

	// for status messages, we can extract all properties and find a set of
	// common property tags

	public static List<String> getStatusMessageTags(PRPLAppClient prplAPI) {
		// return set of property tags, typically this set will be small
		List<String> result = new ArrayList<String>();
		String statusType = "<http://prpl.stanford.edu/#Status>";

		String query = "StatusTag(?p)?\n" + "StatusTag(?p) :- (?r a '" + statusType + "'), (?r, ?p, ?o).";
		log.debug(query);
		List<String> systemProps = getSystemProperties();
		QueryResultIterator rIter = prplAPI.runDatalogQuery(query);
		while (rIter.hasNext()) {
			QueryResultIterator.Solution s = rIter.next();		
			String p = (String) s.get("p");
			if (!systemProps.contains(p)) {
				result.add(p);
			}
		}
		return result;
	}

	public static String protovisForTag(PRPLAppClient prplAPI, String tag) {
		List<Pair<String, Calendar>> values = new ArrayList<Pair<String, Calendar>>();
		String query = "StatusValue(?v, ?cDate)?\n" + "StatusValue(?v,?cDate) :- (?r, '<" + tag + ">', ?v), (?r, '<" + ResourceImpl.CREATED_DATE_URI + ">', ?cDate).";
		QueryResultIterator rIter = prplAPI.runDatalogQuery(query);
		log.debug(query);
		while (rIter.hasNext()) {
			QueryResultIterator.Solution s = rIter.next();
			values.add(new Pair<String, Calendar>((String) s.get("v"), (Calendar) s.get("cDate")));
		}

		Collections.sort(values, new Comparator<Pair<String, Calendar>>() {

			@Override
			public int compare(Pair<String, Calendar> r1, Pair<String, Calendar> r2) {
				return r1.getSecond().compareTo(r2.getSecond());
			}

		});
		boolean numericValues = true;
		List<Float> floatValues = new ArrayList<Float>();
		List<String> stringValues = new ArrayList<String>();
		for (Pair<String, Calendar> value: values) {
			try {
				float f = Float.parseFloat(value.getFirst());
				floatValues.add(f);
			} catch(NumberFormatException nfe) {
				numericValues = false;				
				stringValues.add(value.getFirst());
			}
		}
		if (numericValues) {
			return protovisForNumericValues(floatValues, 600, 100);
		} else {
			return protovisForStringValues(stringValues, 300, 100);	
		}
	}

	private static List<Float> normalizedValues(List<Float> data) {
		List<Float> result = new ArrayList<Float> ();
		float max = 0.0f;
		for (Float v : data) {
			if (Math.abs(v) > max)
				max = Math.abs(v);
		}
		for (Float v : data) {
			result.add(v / max);
		}
		return result;
	}

	// TODO: add color scheme?
	private static String protovisForNumericValues(List<Float> data, int width, int height) {
		data = normalizedValues(data);

		StringBuilder sb = new StringBuilder(
				"<script type=\"text/javascript+protovis\">\n" + "var w = "
				+ width
				+ ", h = "
				+ height
				+ ", pts = " + data.size() + ";\n"
	
		+ "var panel = new pv.Panel().width(w).height(h)\n" +
				".add(pv.Rule).bottom(0).lineWidth(1).left(5).right(5).strokeStyle('#808080')\n" +
				".add(pv.Area)\n" +
				".data([");
		for (int x = 0; x < data.size(); x++) {
			sb.append(((x!=0)?", ":"") + data.get(x));
		}
		sb.append("])\n.width(4).left(function() w * this.index/pts)\n.height(function(d) Math.round(h * d)).bottom(0)\n");

		sb.append(".root.render();\n");

		sb.append("</script>");
		return sb.toString();
	}

	private static String protovisForStringValues(List<String> values,
			int width, int height) {
		return "protovis for string values unimplemented";
	}

	/*
	 *  ///////////////////////////////////////////////////
	 *                       PICLENS LIB
	 * ////////////////////////////////////////////////////
	 */
	private static String piclensFormat = "<object id=\"o\" classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" width=\"1200\" height=\"720\">\n"
			+ "<param name=\"movie\"\n"
			+ "value=\"http://apps.cooliris.com/embed/cooliris.swf\" />\n"
			+ "<param name=\"flashvars\"\n"
			+ "value=\"feed=%s\" />\n"
			+ "<param name=\"allowFullScreen\" value=\"true\" />\n"
			+ "<param name=\"allowScriptAccess\" value=\"always\" />\n"
			+ "<embed type=\"application/x-shockwave-flash\"\n"
			+ "src=\"http://apps.cooliris.com/embed/cooliris.swf\"\n"
			+ "width=\"1200\" height=\"720\"\n"
			+ "flashvars=\"feed=%s\"\n"
			+ "allowFullScreen=\"true\" allowScriptAccess=\"always\"></embed>\n"
			+ "</object>\n";
	private static String photoRSSHeader = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n"
			+ "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"\n"
			+ "xmlns:atom=\"http://www.w3.org/2005/Atom\">\n" + "<channel>\n";
	private static String photoRSSFooter = "</channel>\n" + "</rss>\n";

}
