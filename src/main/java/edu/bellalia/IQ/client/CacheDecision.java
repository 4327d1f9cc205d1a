package edu.bellalia.IQ.client;

public enum CacheDecision{
	Cache, Ingest
}
