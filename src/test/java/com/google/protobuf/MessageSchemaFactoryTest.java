/*
 * Checks that schemas made by MessageSchemaFactory for generated proto2 and proto3 message classes
 * size and write a message exactly as the message itself does. It also checks that a message class
 * that is not generated is rejected.
 */
package com.google.protobuf;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;

public class MessageSchemaFactoryTest {

	/**
	 * Compares the schema's size and bytes with getSerializedSize and toByteArray. The flush is
	 * needed because CodedOutputStream buffers its output, so without it the stream could still be
	 * short.
	 */
	private static <T extends Message> void assertWritesAsMessage (Class<T> type, T message) throws Exception {
		Schema<T> schema = new MessageSchemaFactory ().createSchema (type);
		assertEquals (message.getSerializedSize (), schema.getSerializedSize (message));
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		CodedOutputStream cos = CodedOutputStream.newInstance (out);
		schema.writeTo (message, CodedOutputStreamWriter.forCodedOutput (cos));
		cos.flush ();
		assertArrayEquals (message.toByteArray (), out.toByteArray ());
	}

	@Test
	public void proto2SchemaWritesAndSizesAsTheMessage () throws Exception {
		// FileDescriptorProto is proto2, and the fields cover strings, a repeated int and a nested
		// message.
		assertWritesAsMessage (FileDescriptorProto.class, FileDescriptorProto.newBuilder ()
				.setName ("a.proto").addDependency ("b.proto").addPublicDependency (0)
				.addMessageType (DescriptorProto.newBuilder ().setName ("M")).build ());
	}

	@Test
	public void proto3SchemaWritesAndSizesAsTheMessage () throws Exception {
		// Struct is proto3, and its map holds Value entries of two kinds, number and string.
		assertWritesAsMessage (Struct.class, Struct.newBuilder ()
				.putFields ("n", Value.newBuilder ().setNumberValue (1.5).build ())
				.putFields ("s", Value.newBuilder ().setStringValue ("x").build ()).build ());
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsAMessageClassThatIsNotGenerated () {
		// createSchema must throw IllegalArgumentException for this class instead of building a
		// schema.
		new MessageSchemaFactory ().createSchema (DynamicMessage.class);
	}
}
