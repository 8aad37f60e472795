/*
 * Captures a generic type from an anonymous subclass's type argument, e.g. new
 * TypeToken<List<String>>() {}, so tokens can be compared structurally, hashed, reduced to a raw
 * Class and printed. The protected constructor reads the type by reflection and caches its hash
 * and kind. The private constructors and Placeholder build tokens from an already known Type;
 * copyOf and toString use them for copies and nested arguments.
 */
package net.evvivo.lib.android;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

/**
 * Captures a generic type argument so that it can be compared, hashed and
 * printed.
 *
 */
public abstract class TypeToken<T> {
   /**
    * Distinguish types for printing and performing operations on arrays.
    */
   private enum TypeEnum {
      RAW, PARAMETERIZED, ARRAY
   }
   
   private final Type type;
   private final TypeEnum kind;

   private int hash;
      
   protected TypeToken() {
      ParameterizedType reified;

      // A direct subclass that declares no type argument has a plain Class as its generic
      // superclass, so there is nothing to capture.
      if (this.getClass().getGenericSuperclass() instanceof Class) {
         throw new RuntimeException("parameterized type required");
      }
      reified = (ParameterizedType) this.getClass().getGenericSuperclass();
      // Only the first argument is read; for new TypeToken<Map<String,Integer>>() {} this is the
      // whole Map<String,Integer>.
      type = reified.getActualTypeArguments()[0];
      kind = computeKind();
      // Computed once. typeHash throws IllegalArgumentException here when the type, or any
      // argument of a parameterized type, is a type variable or wildcard.
      hash = typeHash(type);
   }
   
   /**
    * Classes, including array classes such as String[], count as RAW; only a generic array such as
    * List<String>[] is ARRAY.
    */
   private TypeEnum computeKind() {
      return 
         (type instanceof ParameterizedType)
         ? TypeEnum.PARAMETERIZED
         : (type instanceof GenericArrayType) 
            ? TypeEnum.ARRAY
            : TypeEnum.RAW;
   }
   
   private TypeToken(final Type type) {
      this(type, typeHash(type));
   }
   
   /**
    * Creates an instance for the given type with a precomputed hash.
    */
   private TypeToken(final Type type, final int hash) {
      this.type = type;
      this.hash = hash;
      kind = computeKind();
   }

   static <T> TypeToken<T> copyOf(TypeToken<T> token) {
      // Reuses the cached hash instead of recomputing it; the copy refers to the same Type object.
      return new Placeholder<T>(token.type, token.hashCode());
   }
   
   private static int typeHash(Type type) {
      int hash;    
      if (type instanceof Class) {
         hash = type.hashCode();
      } else if (type instanceof TypeVariable) {
         throw new IllegalArgumentException("type variable "
             + "\"" + ((TypeVariable<?>) type).getName() + "\" not allowed.");
      } else if (type instanceof WildcardType) {
         throw new IllegalArgumentException("wildcard type not allowed.");
      } else if (type instanceof ParameterizedType) {
         // The sum of the raw class hash and each argument's hash, e.g. Map<String,Integer> gives
         // Map.class, String.class and Integer.class hash codes added. Argument order does not
         // change the sum; equals still compares positions.
         hash = ((ParameterizedType) type).getRawType().hashCode();
         for (int i = 0; i < ((ParameterizedType) type)
               .getActualTypeArguments().length; i++) {
            hash += typeHash(((ParameterizedType) type)
                  .getActualTypeArguments()[i]);
         }
      } else {
         // Generic array types hash to 0; equal tokens still hash alike because the hash depends
         // only on the type.
         hash = 0;
      }
      
      return hash;
   }

   /**
    * Two instances are equal when their captured types match.
    */
   @Override
   public final boolean equals(Object other) {
      return other == this 
            || other instanceof TypeToken && typesEqual(type, ((TypeToken<?>) other).type);
   }
   
   /**
    * Compares two types structurally; type variables and wildcards never match.
    */
   private boolean typesEqual(Type a, Type b) {
      boolean eq;
      
      if (a instanceof Class && b instanceof Class) {
         eq = a.equals(b);
      } else if (a instanceof GenericArrayType && b instanceof GenericArrayType) {
         eq = ((GenericArrayType) a).getGenericComponentType()
            .equals(((GenericArrayType) b).getGenericComponentType());
      } else if (a instanceof ParameterizedType && b instanceof ParameterizedType) {
         // Arguments are compared pairwise in order, and the loop stops at the first mismatch.
         if (((ParameterizedType) a).getRawType()
               .equals(((ParameterizedType) b).getRawType())) {
            Type[] argsA, argsB;
            int i;
            
            argsA = ((ParameterizedType) a).getActualTypeArguments();
            argsB = ((ParameterizedType) b).getActualTypeArguments();
            i = 0;
            eq = false;
            for (Type arg : argsA) {
               eq = typesEqual(arg, argsB[i]);
               if (!eq) {
                  break;
               }
               i++;
            }
         } else {
            eq = false;
         }
      } else {
         eq = false;
      }
      
      return eq;
   }
   
   /**
    * @see {@link java.lang.Object#hashCode()}
    */
   @Override
   public final int hashCode() {
      return hash;
   }
   
   /**
    * @see {@link java.lang.reflect.ParameterizedType#getRawType()}
    */
   public final Class<?> getRawType() {
      // For ARRAY tokens the component's raw class is wrapped in an array class, e.g.
      // List<String>[] yields List[].class; otherwise the outermost raw class is returned.
      return rawClassOf(type, kind == TypeEnum.ARRAY);
   }

   private static Class<?> rawClassOf(final Type type, final boolean forceArray) {
      Class<?> c;
      
      if (type instanceof Class) {
         c = (Class<?>) type;
      } else if (type instanceof ParameterizedType) {
         c = rawClassOf(((ParameterizedType) type).getRawType(), false);
      } else if (type instanceof GenericArrayType) {
         c = rawClassOf(((GenericArrayType) type).getGenericComponentType(), 
               forceArray);
         if (forceArray) {
            // A zero-length array instance gives the array Class for a component class. The flag
            // carries through nested generic arrays, so List<String>[][] becomes List[][].
            c = Array.newInstance(c, 0).getClass(); 
         }
      } else {
         // type variables and wildcards have no raw class
         throw new IllegalStateException("variable or wildcard type.");
      }
      
      return c;
   }
   
   @Override
   public final String toString() {
      final StringBuilder buff;
      
      buff = new StringBuilder();
      appendType(this, buff);
      return buff.toString();
   }
   
   private static void appendType(TypeToken<?> arg, StringBuilder buff) {
      // Prints simple names only, e.g. Map<String,List<Integer>>; a generic array prints as its
      // raw array name such as List[], without arguments.
      buff.append(arg.getRawType().getSimpleName());
      if (arg.kind == TypeEnum.PARAMETERIZED) {
         final Type[] typeArgs;
         int numArgs;
         
         typeArgs = (arg.kind == TypeEnum.PARAMETERIZED)
               ? ((ParameterizedType) arg.type).getActualTypeArguments()
               : new Type[0];
         numArgs = typeArgs.length;
         buff.append('<');
         for (int i = 0; i < numArgs; i++) {
            final Type parameter;
                  
            if (arg.kind != TypeEnum.PARAMETERIZED) {
               throw new IllegalStateException("not a parameterized type");
            }
            parameter = ((ParameterizedType) arg.type).getActualTypeArguments()[i];
            // Each argument is wrapped in a Placeholder so it can be printed by the same
            // recursion.
            appendType(new Placeholder<Object>(parameter), buff );
            if (i < numArgs - 1) {
               buff.append(',');
            }
         }
         buff.append('>');
      }
   }
   
   /**
    * Concrete subclass used internally to build tokens from a known Type without the reflective
    * capture of the protected constructor.
    */
   private static final class Placeholder<T> extends TypeToken<T> {
      private final TypeToken<?> placeholder;
      
      private Placeholder(Type type) {
         this(type, typeHash(type));
      }
      
      private Placeholder(Type type, int hash) {
         super(type, hash);
         placeholder = null;
      }
   }
   
}
