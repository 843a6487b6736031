/*
 * S3 stand-in: a small in-memory server written for this project, because the real S3-compatible
 * stores are remote services that these machines cannot reach. It is not S3. It serves only the
 * requests that the library and its tests make, path style (http://127.0.0.1:PORT/bucket[/key]),
 * checks no signature, answers in S3's XML and fails with S3's status and error codes. A bucket
 * created by a signed request belongs to its access key; a request signed with another key gets 403.
 * Run: java -cp stubs/target/classes s3stub.S3StubServer [port]   (port 9000 by default)
 */
package s3stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class S3StubServer implements HttpHandler
{
	static final String NS = "http://s3.amazonaws.com/doc/2006-03-01/";
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	static class Version
	{
		String id, etag, mode;
		byte[] body = new byte[0];
		Map<String, String> meta = new TreeMap<String, String>();
		Instant modified = Instant.now(), retainUntil;
		boolean marker;
	}

	static class Bucket
	{
		Instant created = Instant.now();
		String versioning, lockEnabled, lockMode, owner;
		Integer days, years;
		// Versions of each key, newest first; a key with none is removed.
		TreeMap<String, LinkedList<Version>> keys = new TreeMap<String, LinkedList<Version>>();
	}

	static class S3Error extends Exception
	{
		final int status;
		final String code;

		S3Error(int status, String code, String message)
		{
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	final Map<String, Bucket> buckets = new TreeMap<String, Bucket>();
	long versionCount;

	/** Serves on 127.0.0.1; port 0 takes a free one (getAddress().getPort() tells which). */
	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new S3StubServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
		System.out.println("S3 stand-in serving on http://127.0.0.1:" + server.getAddress().getPort());
	}

	public synchronized void handle(HttpExchange ex) throws IOException
	{
		String method = ex.getRequestMethod();
		try
		{
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath().replace("+", "%2B"), "UTF-8").substring(1);
			Map<String, String> q = new HashMap<String, String>();
			if (ex.getRequestURI().getRawQuery() != null)
				for (String pair : ex.getRequestURI().getRawQuery().split("&"))
				{
					int eq = pair.indexOf('=');
					q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			byte[] body = read(ex.getRequestBody());
			int slash = path.indexOf('/');
			String name = slash < 0 ? path : path.substring(0, slash);
			String key = slash < 0 || slash == path.length() - 1 ? null : path.substring(slash + 1);
			// The access key of "AWS key:signature" or of "AWS4-HMAC-SHA256 Credential=key/...".
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String user = auth == null ? null : auth.replaceFirst("^AWS4-HMAC-SHA256 Credential=|^AWS ", "").split("[:/]")[0];
			// Lists every bucket whoever asks, where S3 lists only the caller's own buckets.
			if (name.isEmpty() && method.equals("GET"))
				listBuckets(ex);
			else if (key == null && method.equals("PUT") && q.isEmpty())
				createBucket(ex, name, user);
			else
			{
				Bucket b = buckets.get(name);
				if (b == null)
					throw new S3Error(404, "NoSuchBucket", "The specified bucket does not exist");
				// A request without an Authorization header passes this owner check, where S3
				// refuses anonymous requests to a private bucket.
				if (b.owner != null && user != null && !b.owner.equals(user))
					throw new S3Error(403, "AccessDenied", "Access Denied");
				if (key == null)
					bucketRequest(ex, method, q, body, name, b);
				else
					objectRequest(ex, method, q, body, b, key);
			}
		}
		catch (S3Error e)
		{
			send(ex, e.status, method.equals("HEAD") ? null : xml("Error", el("Code", e.code) + el("Message", e.getMessage())));
		}
		catch (Exception e)
		{
			send(ex, 500, xml("Error", el("Code", "InternalError") + el("Message", String.valueOf(e))));
		}
	}

	void listBuckets(HttpExchange ex) throws IOException
	{
		StringBuilder list = new StringBuilder();
		for (Map.Entry<String, Bucket> b : buckets.entrySet())
			list.append("<Bucket>").append(el("Name", b.getKey())).append(el("CreationDate", ISO.format(b.getValue().created))).append("</Bucket>");
		send(ex, 200, xml("ListAllMyBucketsResult", "<Owner>" + el("ID", "stub") + el("DisplayName", "stub") + "</Owner><Buckets>" + list + "</Buckets>"));
	}

	void createBucket(HttpExchange ex, String name, String user) throws Exception
	{
		// An existing name gives BucketAlreadyOwnedByYou even to another access key, where S3
		// answers another account with BucketAlreadyExists.
		if (buckets.containsKey(name))
			throw new S3Error(409, "BucketAlreadyOwnedByYou", "Your previous request to create the named bucket succeeded and you already own it");
		Bucket b = new Bucket();
		b.owner = user;
		if ("true".equalsIgnoreCase(ex.getRequestHeaders().getFirst("x-amz-bucket-object-lock-enabled")))
			b.lockEnabled = b.versioning = "Enabled";
		buckets.put(name, b);
		ex.getResponseHeaders().set("Location", "/" + name);
		send(ex, 200, null);
	}

	void bucketRequest(HttpExchange ex, String method, Map<String, String> q, byte[] body, String name, Bucket b) throws Exception
	{
		if (method.equals("HEAD"))
			send(ex, 200, null);
		else if (method.equals("DELETE"))
		{
			if (!b.keys.isEmpty())
				throw new S3Error(409, "BucketNotEmpty", "The bucket you tried to delete is not empty");
			buckets.remove(name);
			send(ex, 204, null);
		}
		else if (method.equals("PUT") && q.containsKey("versioning"))
		{
			b.versioning = text(parse(body), "Status");
			send(ex, 200, null);
		}
		else if (method.equals("GET") && q.containsKey("versioning"))
			send(ex, 200, xml("VersioningConfiguration", b.versioning == null ? "" : el("Status", b.versioning)));
		else if (method.equals("PUT") && q.containsKey("object-lock"))
		{
			Element config = parse(body);
			b.lockEnabled = text(config, "ObjectLockEnabled");
			b.lockMode = text(config, "Mode");
			b.days = text(config, "Days") == null ? null : Integer.valueOf(text(config, "Days"));
			b.years = text(config, "Years") == null ? null : Integer.valueOf(text(config, "Years"));
			send(ex, 200, null);
		}
		else if (method.equals("GET") && q.containsKey("object-lock"))
		{
			if (b.lockEnabled == null)
				throw new S3Error(404, "ObjectLockConfigurationNotFoundError", "Object Lock configuration does not exist for this bucket");
			String rule = b.lockMode == null ? "" : "<Rule><DefaultRetention>" + el("Mode", b.lockMode)
					+ (b.days == null ? "" : el("Days", b.days)) + (b.years == null ? "" : el("Years", b.years)) + "</DefaultRetention></Rule>";
			send(ex, 200, xml("ObjectLockConfiguration", el("ObjectLockEnabled", b.lockEnabled) + rule));
		}
		else if (method.equals("POST") && q.containsKey("delete"))
			deleteMany(ex, b, parse(body));
		else if (method.equals("GET") && q.containsKey("versions"))
			listVersions(ex, q, name, b);
		else if (method.equals("GET"))
			listObjects(ex, q, name, b);
		else
			throw new S3Error(501, "NotImplemented", "Not served by the stand-in");
	}

	void objectRequest(HttpExchange ex, String method, Map<String, String> q, byte[] body, Bucket b, String key) throws Exception
	{
		LinkedList<Version> versions = b.keys.get(key);
		Version latest = versions == null ? null : versions.getFirst();
		if (method.equals("PUT") && q.isEmpty())
		{
			Version v = new Version();
			v.body = body;
			v.etag = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
			for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
				if (h.getKey().toLowerCase().startsWith("x-amz-meta-"))
					v.meta.put(h.getKey().substring(11).toLowerCase(), h.getValue().get(0));
			v.mode = ex.getRequestHeaders().getFirst("x-amz-object-lock-mode");
			String until = ex.getRequestHeaders().getFirst("x-amz-object-lock-retain-until-date");
			if ((v.mode != null || until != null) && b.lockEnabled == null)
				throw new S3Error(400, "InvalidRequest", "Bucket is missing ObjectLockConfiguration");
			// A retain-until date in the past is stored as given, and a mode may arrive without a
			// date; S3 refuses both with 400.
			if (until != null)
				v.retainUntil = Instant.parse(until);
			else if (v.mode == null && b.lockMode != null)
			{
				v.mode = b.lockMode;
				v.retainUntil = b.days != null ? v.modified.plusSeconds(86400L * b.days)
						: v.modified.atZone(ZoneOffset.UTC).plusYears(b.years).toInstant();
			}
			add(b, key, v);
			if (!v.id.equals("null"))
				ex.getResponseHeaders().set("x-amz-version-id", v.id);
			ex.getResponseHeaders().set("ETag", "\"" + v.etag + "\"");
			send(ex, 200, null);
		}
		else if (method.equals("DELETE"))
		{
			// A named version is removed even while its retention is still running, where S3
			// refuses this with 403 AccessDenied; so here a retained version survives only if the
			// caller itself does not delete it.
			Version marker = delete(b, key, q.get("versionId"));
			if (marker != null)
			{
				ex.getResponseHeaders().set("x-amz-delete-marker", "true");
				ex.getResponseHeaders().set("x-amz-version-id", marker.id);
			}
			send(ex, 204, null);
		}
		else if (method.equals("GET") && q.containsKey("retention"))
		{
			if (b.lockEnabled == null)
				throw new S3Error(400, "InvalidRequest", "Bucket is missing Object Lock Configuration");
			Version v = q.containsKey("versionId") ? null : latest;
			if (versions != null && v == null)
				for (Version each : versions)
					if (each.id.equals(q.get("versionId")))
						v = each;
			if (v == null)
				throw new S3Error(404, "NoSuchKey", "The specified key does not exist.");
			if (v.marker)
				throw new S3Error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
			if (v.mode == null)
				throw new S3Error(404, "NoSuchObjectLockConfiguration", "The specified object does not have a ObjectLock configuration");
			send(ex, 200, xml("Retention", el("Mode", v.mode) + el("RetainUntilDate", ISO.format(v.retainUntil))));
		}
		else if (latest == null || latest.marker)
			throw new S3Error(404, "NoSuchKey", "The specified key does not exist.");
		else if (method.equals("HEAD"))
		{
			for (Map.Entry<String, String> m : latest.meta.entrySet())
				ex.getResponseHeaders().set("x-amz-meta-" + m.getKey(), m.getValue());
			ex.getResponseHeaders().set("ETag", "\"" + latest.etag + "\"");
			ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(latest.modified.atZone(ZoneOffset.UTC)));
			ex.getResponseHeaders().set("Content-Length", String.valueOf(latest.body.length));
			send(ex, 200, null);
		}
		else
			throw new S3Error(501, "NotImplemented", "Not served by the stand-in");
	}

	/** A new version on a versioned bucket; else it replaces the version "null". */
	void add(Bucket b, String key, Version v)
	{
		boolean versioned = "Enabled".equals(b.versioning);
		// Version ids come from a counter shared by every bucket of this server, such as "1" and
		// "2", where S3 gives opaque strings.
		v.id = versioned ? String.valueOf(++versionCount) : "null";
		if (!versioned)
			remove(b, key, "null");
		LinkedList<Version> versions = b.keys.get(key);
		if (versions == null)
			b.keys.put(key, versions = new LinkedList<Version>());
		versions.addFirst(v);
	}

	/** Removes the version named, or the key's current one; on a versioned bucket it adds a delete marker, returned. */
	Version delete(Bucket b, String key, String versionId)
	{
		if (versionId == null && "Enabled".equals(b.versioning))
		{
			Version marker = new Version();
			marker.marker = true;
			add(b, key, marker);
			return marker;
		}
		remove(b, key, versionId == null ? "null" : versionId);
		return null;
	}

	void remove(Bucket b, String key, String versionId)
	{
		LinkedList<Version> versions = b.keys.get(key);
		if (versions == null)
			return;
		for (Iterator<Version> it = versions.iterator(); it.hasNext();)
			if (it.next().id.equals(versionId))
				it.remove();
		if (versions.isEmpty())
			b.keys.remove(key);
	}

	void deleteMany(HttpExchange ex, Bucket b, Element request) throws IOException
	{
		boolean quiet = "true".equals(text(request, "Quiet"));
		StringBuilder result = new StringBuilder();
		NodeList objects = request.getElementsByTagName("Object");
		for (int i = 0; i < objects.getLength(); i++)
		{
			Element object = (Element) objects.item(i);
			String key = text(object, "Key"), versionId = text(object, "VersionId");
			Version marker = delete(b, key, versionId);
			if (!quiet)
				result.append("<Deleted>").append(el("Key", key)).append(versionId == null ? "" : el("VersionId", versionId))
						.append(marker == null ? "" : el("DeleteMarker", "true") + el("DeleteMarkerVersionId", marker.id)).append("</Deleted>");
		}
		send(ex, 200, xml("DeleteResult", result.toString()));
	}

	/** ListObjects, version 1 (prefix, delimiter, marker, max-keys) or 2 (list-type=2, prefix). */
	void listObjects(HttpExchange ex, Map<String, String> q, String name, Bucket b) throws IOException
	{
		boolean url = "url".equals(q.get("encoding-type"));
		String prefix = q.containsKey("prefix") ? q.get("prefix") : "", delimiter = q.get("delimiter");
		String marker = q.containsKey("marker") ? q.get("marker") : "";
		int maxKeys = q.containsKey("max-keys") ? Integer.parseInt(q.get("max-keys")) : 1000, count = 0;
		StringBuilder contents = new StringBuilder();
		TreeSet<String> prefixes = new TreeSet<String>();
		String last = null;
		boolean truncated = false;
		for (Map.Entry<String, LinkedList<Version>> k : b.keys.tailMap(marker, false).entrySet())
		{
			Version v = k.getValue().getFirst();
			if (!k.getKey().startsWith(prefix) || v.marker)
				continue;
			int cut = delimiter == null || delimiter.isEmpty() ? -1 : k.getKey().indexOf(delimiter, prefix.length());
			String common = cut < 0 ? null : k.getKey().substring(0, cut + delimiter.length());
			if (common != null && (prefixes.contains(common) || common.compareTo(marker) <= 0))
				continue;
			if (count == maxKeys)
			{
				truncated = true;
				break;
			}
			count++;
			last = common != null ? common : k.getKey();
			if (common != null)
				prefixes.add(common);
			else
				contents.append("<Contents>").append(el("Key", enc(k.getKey(), url))).append(el("LastModified", ISO.format(v.modified)))
						.append(el("ETag", "\"" + v.etag + "\"")).append(el("Size", v.body.length)).append(el("StorageClass", "STANDARD")).append("</Contents>");
		}
		StringBuilder common = new StringBuilder();
		for (String p : prefixes)
			common.append("<CommonPrefixes>").append(el("Prefix", enc(p, url))).append("</CommonPrefixes>");
		String head = el("Name", name) + el("Prefix", enc(prefix, url)) + el("MaxKeys", maxKeys) + el("IsTruncated", truncated);
		// Only marker and max-keys page the results: with list-type=2, continuation-token and
		// start-after are ignored and no NextContinuationToken is sent, unlike S3.
		if ("2".equals(q.get("list-type")))
			head += el("KeyCount", count);
		else
			head += el("Marker", enc(marker, url)) + (delimiter == null ? "" : el("Delimiter", enc(delimiter, url)))
					+ (truncated ? el("NextMarker", enc(last, url)) : "");
		send(ex, 200, xml("ListBucketResult", head + contents + common));
	}

	void listVersions(HttpExchange ex, Map<String, String> q, String name, Bucket b) throws IOException
	{
		boolean url = "url".equals(q.get("encoding-type"));
		String prefix = q.containsKey("prefix") ? q.get("prefix") : "";
		StringBuilder list = new StringBuilder();
		for (Map.Entry<String, LinkedList<Version>> k : b.keys.entrySet())
			if (k.getKey().startsWith(prefix))
				for (Version v : k.getValue())
				{
					String entry = el("Key", enc(k.getKey(), url)) + el("VersionId", v.id) + el("IsLatest", v == k.getValue().getFirst())
							+ el("LastModified", ISO.format(v.modified));
					list.append(v.marker ? "<DeleteMarker>" + entry + "</DeleteMarker>" : "<Version>" + entry
							+ el("ETag", "\"" + v.etag + "\"") + el("Size", v.body.length) + el("StorageClass", "STANDARD") + "</Version>");
				}
		// All versions come in one response: max-keys and key-marker are ignored and IsTruncated
		// is always false, where S3 pages at 1000.
		send(ex, 200, xml("ListVersionsResult", el("Name", name) + el("Prefix", enc(prefix, url)) + el("MaxKeys", 1000) + el("IsTruncated", false) + list));
	}

	static String enc(String s, boolean url) throws IOException
	{
		return url ? URLEncoder.encode(s, "UTF-8") : s;
	}

	static String el(String tag, Object value)
	{
		String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + tag + ">" + text + "</" + tag + ">";
	}

	static String xml(String root, String inner)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + " xmlns=\"" + NS + "\">" + inner + "</" + root + ">";
	}

	static Element parse(byte[] body) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
	}

	static String text(Element parent, String tag)
	{
		NodeList found = parent.getElementsByTagName(tag);
		return found.getLength() == 0 ? null : found.item(0).getTextContent().trim();
	}

	static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** A HEAD or an empty body sends no content; a Content-Length the caller set stays. */
	static void send(HttpExchange ex, int status, String body) throws IOException
	{
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (body != null)
			ex.getResponseHeaders().set("Content-Type", "application/xml");
		ex.sendResponseHeaders(status, bytes.length == 0 || ex.getRequestMethod().equals("HEAD") ? -1 : bytes.length);
		ex.getResponseBody().write(ex.getRequestMethod().equals("HEAD") ? new byte[0] : bytes);
		ex.close();
	}
}
