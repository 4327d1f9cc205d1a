/*
 * How a transaction ended, which tells each core to commit or abort it.
 */
package edu.bellalia.IQ.client;

public enum TransactionResult{
	COMMITTED, ABORTED
}
