/*
 * Example host: plays the part of the program that loads this plug-in, one library call a
 * command. It sits in package com.ca.AmazonLibrary because CAmazonS3PlugInConfig's setters are
 * package-private.
 * Usage: <properties file> <bucket> <command> [names...]
 */
package com.ca.AmazonLibrary;

import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.JMetaDataList;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

public class ExampleHost
{
	public static void main(String[] args) throws Exception
	{
		Properties settings = new Properties();
		// args[0] must name a readable properties file; with fewer than three arguments, the
		// indexing below throws ArrayIndexOutOfBoundsException before any library call.
		try (FileInputStream in = new FileInputStream(args[0]))
		{
			settings.load(in);
		}
		// A key left out keeps the config's default.
		CAmazonS3PlugInConfig config = new CAmazonS3PlugInConfig();
		String bucket = args[1], command = args[2];
		// The arguments after the command become names: "s3.properties b exists k1 k2" gives [k1,
		// k2], and with none, names is empty.
		String[] names = Arrays.copyOfRange(args, 3, args.length);
		config.setBucket(bucket);
		config.setVendorURL(settings.getProperty("endpoint", config.getVendorURL()));
		config.setUserName(settings.getProperty("accessKey", config.getUserName()));
		config.SetPassword(settings.getProperty("secretKey", config.getPassword()));
		config.setRegion(settings.getProperty("region", config.getRegion()));
		// Unlike the keys above, vendorId has no default passed in from a getter; when it is
		// absent, the setter is not called at all.
		if (settings.getProperty("vendorId") != null)
			config.setVendorId(settings.getProperty("vendorId"));
		// Any value other than "true", ignoring case, turns object lock off, so "yes" gives false.
		config.setObjLock(Boolean.parseBoolean(settings.getProperty("objectLock", String.valueOf(config.isObjLock()))));
		config.setRetMode(settings.getProperty("retentionMode", config.getRetMode()));
		config.setRetPeriod(settings.getProperty("retentionPeriod", config.getRetPeriod()));
		config.setRetUnit(settings.getProperty("retentionUnit", config.getRetUnit()));
		try
		{
			switch (command)
			{
				case "create":
					// Prints the returned ERRORID, such as NOERROR.
					System.out.println(new CAmazonMiscFunctions(config, false).CreateBucket());
					break;
				case "list":
					CARefObject<CAS3Bucket[]> list = new CARefObject<CAS3Bucket[]>();
					new CAmazonMiscFunctions(config, false).ListBuckets(list);
					// The bucket array comes back through list.argvalue, not as the return value.
					for (CAS3Bucket each : list.argvalue)
						System.out.println(each.bucketName);
					break;
				case "check-name":
					CAmazonMiscFunctions misc = new CAmazonMiscFunctions(config, false);
					for (String name : names)
						System.out.println(name + " " + misc.validateBucketName(name));
					break;
				case "connect":
					System.out.println(new CAmazonMiscFunctions(config, false).CheckConnectivity());
					break;
				case "object-lock":
					// A bucket without lock throws, so this ends in the catch with
					// PROPERTY_NOT_FOUND rather than printing false.
					System.out.println(new CAmazonMiscFunctions(config, false).checkObjectLock(bucket));
					break;
				case "bucket-exists":
					System.out.println(new CSearchObject(bucket, config, false).IsBucketExist());
					break;
				case "exists":
					CSearchObject search = new CSearchObject(bucket, config, false);
					for (String name : names)
						System.out.println(name + " " + search.IsObjectExist(name));
					break;
				case "roots":
				case "sublist":
					CSearchObject lister = new CSearchObject(bucket, config, false);
					// "roots" lists by root value with an empty criteria; "sublist" needs
					// names[0], and without it throws ArrayIndexOutOfBoundsException, which the
					// CCloudException catch does not handle.
					Map<String, JMetaDataList> roots = command.equals("roots") ? lister.GetObjectSubList("") : lister.GetObjectSubList(names[0], null, null);
					for (Map.Entry<String, JMetaDataList> root : roots.entrySet())
						System.out.println(root.getKey() + " " + root.getValue().metaDataList);
					break;
				case "delete":
					// One CDeleteObject serves every name, and true or false is printed for each
					// one.
					CDeleteObject deleter = new CDeleteObject(bucket, config, false);
					for (String name : names)
						System.out.println(name + " " + deleter.DeleteObject(name));
					break;
				case "delete-current":
					// This constructor takes the key first; on a versioned bucket the delete
					// leaves a marker.
					new CDeleteObject(names[0], bucket, config, false).DeleteObject();
					System.out.println("deleted " + names[0]);
					break;
				case "delete-many":
					new CDeleteObject(bucket, config, false).DeleteObject(names);
					System.out.println("deleted " + Arrays.toString(names));
					break;
				case "delete-bucket":
					new CDeleteObject(bucket, config, false).DeleteBucket(bucket);
					System.out.println("deleted bucket " + bucket);
					break;
				default:
					System.out.println("unknown command " + command);
					// Exit code 2 means an unknown command, 1 a plug-in error, and 0 success.
					System.exit(2);
			}
		}
		catch (CCloudException ex)
		{
			// The message is the ERRORID's name unless the library replaced it with the SDK's
			// text.
			System.out.println(ex.ErrorValue.ErrorID + ": " + ex.ErrorValue.ErrorMsg);
			System.exit(1);
		}
	}
}
