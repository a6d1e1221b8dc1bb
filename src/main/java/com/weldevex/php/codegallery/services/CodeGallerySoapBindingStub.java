/*
 * Calls the six operations of a code gallery server over Axis, one Call per request. Each public
 * method passes a prebuilt OperationDesc and its arguments to invoke. invoke checks for an
 * endpoint, asks createCall for a Call, sends the request with the stub's headers and attachments,
 * then converts the reply to the operation's return class. createCall copies the stub's cached
 * settings (endpoint, credentials, timeout, properties) onto each new Call. It also registers the
 * bean and array type mappings, but only when firstCall() reports the first call.
 */
package com.weldevex.php.codegallery.services;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.NoEndPointException;
import org.apache.axis.client.Call;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.soap.SOAPConstants;
import org.apache.axis.utils.JavaUtils;

/**
 * SOAP client of a code gallery server (rpc/encoded, SOAP 1.1), in the manner
 * of an Axis 1.4 WSDL2Java stub. Headers given to setHeader go out on every call.
 */
public class CodeGallerySoapBindingStub extends org.apache.axis.client.Stub {

	/**
	 * Namespace shared by the type QNames and the operation element names.
	 */
	public static final String NAMESPACE = "http://services.codegallery.php.weldevex.com";

	/**
	 * These type names have to match the server's schema, or the bean and array mappings will not
	 * line up with the XML.
	 */
	private static final QName PROPERTIES = new QName(NAMESPACE, "CodeGalleryProperties");
	private static final QName SNIPPET = new QName(NAMESPACE, "CodeGallerySnippet");
	private static final QName CATEGORY = new QName(NAMESPACE, "CodeGalleryCategory");
	private static final QName SNIPPET_ARRAY = new QName(NAMESPACE, "ArrayOfCodeGallerySnippet");
	private static final QName STRING_ARRAY = new QName(NAMESPACE, "ArrayOf_xsd_string");

	/**
	 * Each OperationDesc is built once, in the static initializer, and shared by all calls and
	 * instances.
	 */
	private static final OperationDesc GET_PROPERTIES = operation("getProperties", PROPERTIES, CodeGalleryProperties.class);
	private static final OperationDesc GET_SKELETON = operation("getSkeleton", XMLType.XSD_STRING, String.class);
	private static final OperationDesc GET_CATEGORY = operation("getCategory", CATEGORY, CodeGalleryCategory.class,
			"path", STRING_ARRAY, String[].class);
	/**
	 * A null return type marks suggest and rate as void.
	 */
	private static final OperationDesc SUGGEST = operation("suggest", null, null,
			"path", STRING_ARRAY, String[].class, "snippet", SNIPPET, CodeGallerySnippet.class);
	private static final OperationDesc RATE = operation("rate", null, null,
			"path", STRING_ARRAY, String[].class, "stars", XMLType.XSD_INT, int.class);
	private static final OperationDesc VALIDATE_LOGIN_DATA = operation("validateLoginData", XMLType.XSD_BOOLEAN, boolean.class,
			"username", XMLType.XSD_STRING, String.class, "password", XMLType.XSD_STRING, String.class);

	/** params: name, xml type, java class; repeated */
	private static OperationDesc operation(String name, QName returnType, Class<?> returnClass, Object... params) {
		// params is read in triples, so its length must be a multiple of three. For
		// validateLoginData's six items, i=0 adds username and i=3 adds password, both as IN
		// parameters with unqualified names.
		OperationDesc oper = new OperationDesc();
		oper.setName(name);
		for (int i = 0; i < params.length; i += 3) {
			oper.addParameter(new ParameterDesc(new QName("", (String) params[i]), ParameterDesc.IN,
					(QName) params[i + 1], (Class<?>) params[i + 2], false, false));
		}
		// For void operations no return class is set, so invoke hands back the raw response.
		if (returnType == null) {
			oper.setReturnType(XMLType.AXIS_VOID);
		} else {
			oper.setReturnType(returnType);
			oper.setReturnClass(returnClass);
			// The reply element is named after the operation, for example getPropertiesReturn.
			oper.setReturnQName(new QName("", name + "Return"));
		}
		oper.setStyle(Style.RPC);
		oper.setUse(Use.ENCODED);
		return oper;
	}

	/**
	 * With no endpoint, every call fails with NoEndPointException until cachedEndpoint is set.
	 */
	public CodeGallerySoapBindingStub() throws AxisFault {
		this(null, null);
	}

	public CodeGallerySoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
		// A null service falls back to a new Axis Service, which then gets type mapping version
		// 1.2.
		super.service = service != null ? service : new org.apache.axis.client.Service();
		((org.apache.axis.client.Service) super.service).setTypeMappingVersion("1.2");
		super.cachedEndpoint = endpointURL;
	}

	protected Call createCall() throws RemoteException {
		try {
			Call call = super._createCall();
			if (super.maintainSessionSet) {
				call.setMaintainSession(super.maintainSession);
			}
			if (super.cachedEndpoint != null) {
				call.setTargetEndpointAddress(super.cachedEndpoint);
			}
			if (super.cachedUsername != null) {
				call.setUsername(super.cachedUsername);
			}
			if (super.cachedPassword != null) {
				call.setPassword(super.cachedPassword);
			}
			if (super.cachedTimeout != null) {
				call.setTimeout(super.cachedTimeout);
			}
			if (super.cachedPortName != null) {
				call.setPortName(super.cachedPortName);
			}
			// Every cached property is copied onto the Call.
			java.util.Enumeration<Object> keys = super.cachedProperties.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				call.setProperty(key, super.cachedProperties.get(key));
			}
			// SOAP 1.1 encoding matches the rpc/encoded style of the operations.
			call.setEncodingStyle(Constants.URI_SOAP11_ENC);
			// The lock makes the firstCall() check and the registration that follows it one step,
			// so two threads cannot interleave there.
			synchronized (this) {
				if (firstCall()) {
					call.registerTypeMapping(CodeGalleryProperties.class, PROPERTIES,
							new BeanSerializerFactory(CodeGalleryProperties.class, PROPERTIES),
							new BeanDeserializerFactory(CodeGalleryProperties.class, PROPERTIES), false);
					call.registerTypeMapping(CodeGallerySnippet.class, SNIPPET,
							new BeanSerializerFactory(CodeGallerySnippet.class, SNIPPET),
							new BeanDeserializerFactory(CodeGallerySnippet.class, SNIPPET), false);
					call.registerTypeMapping(CodeGalleryCategory.class, CATEGORY,
							new BeanSerializerFactory(CodeGalleryCategory.class, CATEGORY),
							new BeanDeserializerFactory(CodeGalleryCategory.class, CATEGORY), false);
					// The array serializers are given their element types, SNIPPET and xsd:string.
					call.registerTypeMapping(CodeGallerySnippet[].class, SNIPPET_ARRAY,
							new ArraySerializerFactory(SNIPPET, null), new ArrayDeserializerFactory(), false);
					call.registerTypeMapping(String[].class, STRING_ARRAY,
							new ArraySerializerFactory(XMLType.XSD_STRING, null), new ArrayDeserializerFactory(), false);
				}
			}
			return call;
		} catch (Throwable t) {
			// Every failure, Errors included, becomes an AxisFault, which is a RemoteException.
			throw new AxisFault("Failure trying to get the Call object", t);
		}
	}

	/** One rpc/encoded call of the operation with the stub's headers; the converted result. */
	private Object invoke(OperationDesc operation, Object... args) throws RemoteException {
		// Checked before createCall, so no Call is built for a stub that has no target.
		if (super.cachedEndpoint == null) {
			throw new NoEndPointException();
		}
		Call call = createCall();
		call.setOperation(operation);
		// A SOAPAction header is sent, but with an empty value.
		call.setUseSOAPAction(true);
		call.setSOAPActionURI("");
		call.setSOAPVersion(SOAPConstants.SOAP11_CONSTANTS);
		// The request element is qualified by NAMESPACE, for example {NAMESPACE}getCategory.
		call.setOperationName(new QName(NAMESPACE, operation.getName()));
		setRequestHeaders(call);
		setAttachments(call);
		// Axis can return a RemoteException as the result value instead of throwing it, so it is
		// rethrown here.
		Object resp = call.invoke(args);
		if (resp instanceof RemoteException) {
			throw (RemoteException) resp;
		}
		extractAttachments(call);
		Class<?> type = operation.getReturnClass();
		// For boolean.class, isInstance is false for every object, so the Boolean reply always
		// goes through JavaUtils.convert.
		return type == null || type.isInstance(resp) ? resp : JavaUtils.convert(resp, type);
	}

	public CodeGalleryProperties getProperties() throws RemoteException {
		return (CodeGalleryProperties) invoke(GET_PROPERTIES);
	}

	public String getSkeleton() throws RemoteException {
		return (String) invoke(GET_SKELETON);
	}

	public CodeGalleryCategory getCategory(String[] path) throws RemoteException {
		// path is wrapped explicitly, because a bare String[] would spread into the varargs and
		// send each element as its own argument.
		return (CodeGalleryCategory) invoke(GET_CATEGORY, new Object[] { path });
	}

	public void suggest(String[] path, CodeGallerySnippet snippet) throws RemoteException {
		invoke(SUGGEST, path, snippet);
	}

	public void rate(String[] path, int stars) throws RemoteException {
		// Boxed, because invoke takes Object arguments.
		invoke(RATE, path, Integer.valueOf(stars));
	}

	public boolean validateLoginData(String username, String password) throws RemoteException {
		// The cast relies on the converted reply being a Boolean.
		return ((Boolean) invoke(VALIDATE_LOGIN_DATA, username, password)).booleanValue();
	}
}
