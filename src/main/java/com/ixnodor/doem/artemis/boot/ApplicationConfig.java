/*
 * Serves typed configuration values from the Spring Environment behind the Config interface. Each
 * type has a strict getter that throws ConfigNotExistsException for an absent key and a second
 * getter that returns the given default instead. Scalars are converted by the Environment, and
 * list values are read as text and parsed as a JSON array with fastjson.
 */
package com.ixnodor.doem.artemis.boot;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Primary marks this bean as the one injected wherever a Config is required.
 */
@Component
@Primary
@Scope("singleton")
public class ApplicationConfig implements Config {

	@Autowired
	private Environment environment;
	@Override
	public boolean hasPath(String path) {
		return environment.containsProperty(path);
	}

	@Override
	public Object get(String path) {
		if (!hasPath(path)) {
			throw new ConfigNotExistsException("config not exists :"+path);
		}
		return environment.getProperty(path);
	}

	@Override
	public Object getRaw(String namespace) throws ConfigNotExistsException {
		// Looks up the key prefixed with "namespace@", so namespace "sms" reads "namespace@sms"; a
		// null result counts as missing.
		Object o = environment.getProperty("namespace@" + namespace);
		if (o != null) {
			return o;
		} else {
			throw new ConfigNotExistsException("config not exists :" + namespace);
		}
	}

	@Override
	public List getList(String path) throws ConfigNotExistsException {
		if (!hasPath(path)) {
			throw new ConfigNotExistsException("config not exists :"+path);
		}
		// The value must be JSON array text; "[{\"a\":1}]" yields a list holding one JSONObject.
		String value = (String)get(path);
		List<JSONObject> result = JSONObject.parseArray(value, JSONObject.class);
		return result;
	}

	@Override
	public List<Object> getList(String path, List<Object> defaultValue) {
		// A present key always goes through the strict getter, so the default never replaces a
		// value that exists but fails to parse.
		return !hasPath(path)?defaultValue:getList(path);
	}

	@Override
	public Integer getInt(String path) throws ConfigNotExistsException {
		if (!hasPath(path)) {
			throw new ConfigNotExistsException("config not exists :"+path);
		}
		// The Environment converts the text, so "30" becomes 30.
		return environment.getProperty(path, Integer.class);
	}

	@Override
	public Integer getInt(String path, int defaultValue) {
		// The int default is boxed only when the key is absent.
		return !hasPath(path)?defaultValue:getInt(path);
	}

	@Override
	public List<Integer> getIntList(String path) throws ConfigNotExistsException {
		if (!hasPath(path)) {
			throw new ConfigNotExistsException("config not exists :"+path);
		}
		String value = (String)get(path);
		// "[1,2,3]" parses to the Integer list 1, 2, 3.
		List<Integer> result = JSONObject.parseArray(value, Integer.class);
		return result;
	}

	@Override
	public List<Integer> getIntList(String path, List<Integer> defaultValue) {
		return !hasPath(path)?defaultValue:getIntList(path);
	}

	@Override
	public String getString(String path) throws ConfigNotExistsException {
		if (!hasPath(path)) {
			throw new ConfigNotExistsException("config not exists :"+path);
		}
		return environment.getProperty(path);
	}

	@Override
	public String getString(String path, String defaultValue) {
		return !hasPath(path)?defaultValue:getString(path);
	}

	@Override
	public List<String> getStringList(String path) throws ConfigNotExistsException {
		if (!hasPath(path)) {
			throw new ConfigNotExistsException("config not exists :"+path);
		}
		String value = (String)get(path);
		List<String> result = JSONObject.parseArray(value, String.class);
		return result;
	}

	@Override
	public List<String> getStringList(String path, List<String> defaultValue) {
		return !hasPath(path)?defaultValue:getStringList(path);
	}

	@Override
	public Boolean getBoolean(String path) throws ConfigNotExistsException {
		if (!hasPath(path)) {
			throw new ConfigNotExistsException("config not exists :"+path);
		}
		// Conversion is done by the Environment, so a text such as "true" becomes Boolean.TRUE.
		return environment.getProperty(path, Boolean.class);
	}

	@Override
	public Boolean getBoolean(String path, boolean defaultValue) {
		return !hasPath(path)?defaultValue:getBoolean(path);
	}

	@Override
	public Long getLong(String path) throws ConfigNotExistsException {
		if (!hasPath(path)) {
			throw new ConfigNotExistsException("config not exists :"+path);
		}
		return environment.getProperty(path, Long.class);
	}

	@Override
	public Long getLong(String path, Long defaultValue) {
		return !hasPath(path)?defaultValue:getLong(path);
	}

	@Override
	public List<Long> getLongList(String path) throws ConfigNotExistsException {
		if (!hasPath(path)) {
			throw new ConfigNotExistsException("config not exists :"+path);
		}
		String value = (String)get(path);
		List<Long> result = JSONObject.parseArray(value, Long.class);
		return result;
	}

	@Override
	public List<Long> getLongList(String path, List<Long> defaultValue) {
		return !hasPath(path)?defaultValue:getLongList(path);
	}

	@Override
	public Double getDouble(String path) throws ConfigNotExistsException {
		if (!hasPath(path)) {
			throw new ConfigNotExistsException("config not exists :"+path);
		}
		return environment.getProperty(path, Double.class);
	}

	@Override
	public Double getDouble(String path, Double defaultValue) {
		return !hasPath(path)?defaultValue:getDouble(path);
	}

	@Override
	public List<Double> getDoubleList(String path) throws ConfigNotExistsException {
		if (!hasPath(path)) {
			throw new ConfigNotExistsException("config not exists :"+path);
		}
		String value = (String)get(path);
		List<Double> result = JSONObject.parseArray(value, Double.class);
		return result;
	}

	@Override
	public List<Double> getDoubleList(String path, List<Double> defaultValue) {
		return !hasPath(path)?defaultValue:getDoubleList(path);
	}
}
