/*
 * Builds a Schema for a generated message class by looking up its MessageInfo and then choosing
 * helper schemas by wire format, by whether the class is lite, and by syntax. The MessageInfo
 * source created by the public constructor asks the generated-code factory first, then a
 * descriptor-based factory loaded by reflection, which becomes a factory supporting nothing if it
 * cannot be loaded. createSchema gives MessageSet wire-format messages a MessageSetSchema and
 * sends every other message through newSchema.
 */
package com.google.protobuf;

import java.lang.reflect.Method;

final class MessageSchemaFactory implements SchemaFactory {

  /**
   * Reports every class as unsupported, so a composite holding it always moves past it.
   * messageInfoFor throws because the composite calls it only after isSupported returned true.
   */
  private static final MessageInfoFactory EMPTY_FACTORY =
      new MessageInfoFactory() {
        @Override
        public boolean isSupported(Class<?> clazz) {
          return false;
        }

        @Override
        public MessageInfo messageInfoFor(Class<?> clazz) {
          throw new IllegalStateException("This should never be called.");
        }
      };

  private final MessageInfoFactory messageInfoFactory;

  public MessageSchemaFactory() {
    this(getDefaultMessageInfoFactory());
  }

  private static MessageInfoFactory getDefaultMessageInfoFactory() {
    return new CompositeMessageInfoFactory(
        GeneratedMessageInfoFactory.getInstance(), getDescriptorMessageInfoFactory());
  }

  /**
   * Loads DescriptorMessageInfoFactory by name and calls its static getInstance reflectively, so
   * this class runs without that class present. Any exception, such as a missing class or method
   * or a failed invocation, yields EMPTY_FACTORY.
   */
  private static MessageInfoFactory getDescriptorMessageInfoFactory() {
    try {
      Class<?> clazz = Class.forName("com.google.protobuf.DescriptorMessageInfoFactory");
      Method method = clazz.getDeclaredMethod("getInstance");
      return (MessageInfoFactory) method.invoke(null);
    } catch (Exception e) {
      // Not available; fall back to the empty factory.
    }
    return EMPTY_FACTORY;
  }

  private static boolean isProto2(MessageInfo messageInfo) {
    return messageInfo.getSyntax() == ProtoSyntax.PROTO2;
  }

  /**
   * requireGeneratedMessage runs before any lookup. If no factory in the composite supports
   * messageType, messageInfoFor throws UnsupportedOperationException. MessageSet schemas take only
   * the default instance, unknown-field and extension schemas, choosing the lite pair for
   * GeneratedMessageLite subclasses and the full pair otherwise.
   */
  @Override
  public <T> Schema<T> createSchema(Class<T> messageType) {
    SchemaUtil.requireGeneratedMessage(messageType);
    MessageInfo messageInfo = messageInfoFactory.messageInfoFor(messageType);
    if (messageInfo.isMessageSetWireFormat()) {
      if (GeneratedMessageLite.class.isAssignableFrom(messageType)) {
        return MessageSetSchema.newSchema(
            SchemaUtil.unknownFieldSetLiteSchema(),
            ExtensionSchemas.lite(),
            messageInfo.getDefaultInstance());
      }
      return MessageSetSchema.newSchema(
          SchemaUtil.proto2UnknownFieldSetSchema(),
          ExtensionSchemas.full(),
          messageInfo.getDefaultInstance());
    }
    return newSchema(messageType, messageInfo);
  }

  /**
   * Picks one of four helper sets from two tests: lite or full, and proto2 or not. Any non-proto2
   * syntax gets a null extension schema. A full class gets the proto3 unknown-field schema in that
   * case. For example, a full class with PROTO3 syntax gets NewInstanceSchemas.full(),
   * ListFieldSchema.full(), proto3UnknownFieldSetSchema(), no extensions and
   * MapFieldSchemas.full().
   */
  private static <T> Schema<T> newSchema(Class<T> messageType, MessageInfo messageInfo) {
    if (GeneratedMessageLite.class.isAssignableFrom(messageType)) {
      return isProto2(messageInfo)
          ? MessageSchema.newSchema(
              messageType,
              messageInfo,
              NewInstanceSchemas.lite(),
              ListFieldSchema.lite(),
              SchemaUtil.unknownFieldSetLiteSchema(),
              ExtensionSchemas.lite(),
              MapFieldSchemas.lite())
          : MessageSchema.newSchema(
              messageType,
              messageInfo,
              NewInstanceSchemas.lite(),
              ListFieldSchema.lite(),
              SchemaUtil.unknownFieldSetLiteSchema(),
              /* extensionSchema= */ null,
              MapFieldSchemas.lite());
    } else {
      return isProto2(messageInfo)
          ? MessageSchema.newSchema(
              messageType,
              messageInfo,
              NewInstanceSchemas.full(),
              ListFieldSchema.full(),
              SchemaUtil.proto2UnknownFieldSetSchema(),
              ExtensionSchemas.full(),
              MapFieldSchemas.full())
          : MessageSchema.newSchema(
              messageType,
              messageInfo,
              NewInstanceSchemas.full(),
              ListFieldSchema.full(),
              SchemaUtil.proto3UnknownFieldSetSchema(),
              /* extensionSchema= */ null,
              MapFieldSchemas.full());
    }
  }

  /**
   * Asks its factories in array order, and the first one that supports a class answers for it.
   * With an empty array, isSupported returns false and messageInfoFor throws.
   */
  private static class CompositeMessageInfoFactory implements MessageInfoFactory {
    private MessageInfoFactory[] factories;

    CompositeMessageInfoFactory(MessageInfoFactory... factories) {
      this.factories = factories;
    }

    @Override
    public boolean isSupported(Class<?> clazz) {
      for (MessageInfoFactory factory : factories) {
        if (factory.isSupported(clazz)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Checks isSupported before delegating, so a factory is asked for info only about a class it
     * claims. This lets EMPTY_FACTORY's throwing method stay unreached.
     */
    @Override
    public MessageInfo messageInfoFor(Class<?> clazz) {
      for (MessageInfoFactory factory : factories) {
        if (factory.isSupported(clazz)) {
          return factory.messageInfoFor(clazz);
        }
      }
      throw new UnsupportedOperationException(
          "No factory is available for message type: " + clazz.getName());
    }
  }

  private MessageSchemaFactory(MessageInfoFactory messageInfoFactory) {
    // Rejects a null factory at construction, so createSchema never meets one later.
    this.messageInfoFactory = Internal.checkNotNull(messageInfoFactory, "messageInfoFactory");
  }
}
