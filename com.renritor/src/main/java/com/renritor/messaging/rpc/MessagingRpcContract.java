/*
 * Builds an immutable table mapping each operation id (method name plus parameter type names) to
 * one reflective method of a public, non-generic, non-sealed interface. create walks the
 * interface's public methods. It drops static, bridge, synthetic and Object-style methods, and it
 * logs and skips any that fail validate. It groups the rest by id and lets selectOperation pick
 * one method per id. After creation, requireAccessible checks an implementation against every kept
 * method, and operation looks methods up by id.
 */
package com.renritor.messaging.rpc;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

final class MessagingRpcContract<T> {

    private static final Logger log = Logger.getLogger(MessagingRpcContract.class.getName());
    /**
     * Lets accepts test a primitive parameter type against its boxed runtime value; for example,
     * int.class maps to Integer.class.
     */
    private static final Map<Class<?>, Class<?>> BOXED = Map.of(
        boolean.class, Boolean.class,
        byte.class, Byte.class,
        short.class, Short.class,
        char.class, Character.class,
        int.class, Integer.class,
        long.class, Long.class,
        float.class, Float.class,
        double.class, Double.class
    );

    private final Map<String, Method> operations;

    private MessagingRpcContract(Map<String, Method> operations) {
        // Copying into a LinkedHashMap keeps the order in which getMethods returned them, and the
        // unmodifiable wrapper stops later changes through this map.
        this.operations = Collections.unmodifiableMap(new LinkedHashMap<>(operations));
    }

    static <T> MessagingRpcContract<T> create(Class<T> type) {
        Objects.requireNonNull(type);
        if (!type.isInterface()
            || !Modifier.isPublic(type.getModifiers())
            || type.isSealed()
            || type.getTypeParameters().length != 0
        ) {
            throw new IllegalArgumentException("RPC contract must be a public, nonsealed interface with concrete types");
        }

        Map<String, List<Method>> declarations = new LinkedHashMap<>();
        // Holds the ids of methods rejected by validate, so the bridge check below does not report
        // their bridges as unresolved.
        Set<String> skipped = new HashSet<>();
        for (Method method : type.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())
                || method.isBridge()
                || method.isSynthetic()
                || isObjectMethod(method)) {
                continue;
            }
            try {
                validate(method);
            } catch (IllegalArgumentException cause) {
                skipped.add(operationId(method));
                log.log(Level.WARNING, "Skipping unsupported RPC method " + method.toGenericString(), cause);
                continue;
            }
            // Several methods can share one id when different superinterfaces declare the same
            // signature, for example with covariant return types; all of them are collected for
            // selectOperation.
            declarations.computeIfAbsent(operationId(method), ignored -> new ArrayList<>()).add(method);
        }
        if (declarations.isEmpty()) {
            throw new IllegalArgumentException("RPC contract must declare at least one usable operation");
        }

        Map<String, Method> operations = new LinkedHashMap<>();
        declarations.forEach((id, methods) -> operations.put(id, selectOperation(methods)));

        // A bridge whose id was neither selected nor skipped means an erased signature has no
        // matching concrete declaration, so creation fails instead of leaving that call
        // unroutable.
        for (Method method : type.getMethods()) {
            if (method.isBridge() && !operations.containsKey(operationId(method)) && !skipped.contains(operationId(method))) {
                throw new IllegalArgumentException("RPC contract has an unresolved generic bridge operation");
            }
        }

        return new MessagingRpcContract<>(operations);
    }

    void requireAccessible(Object implementation) {
        for (Method method : operations.values()) {
            // canAccess is tried first; trySetAccessible is only the fallback, and if it also
            // fails the implementation cannot be used.
            if (!method.canAccess(implementation) && !method.trySetAccessible()) {
                throw new IllegalArgumentException("RPC contract operation is not accessible");
            }
        }
    }

    Method operation(String id) {
        return operations.get(id);
    }

    /**
     * For example, void send(String s, int[] a) gives "send(java.lang.String,int[])"; the return
     * type is not part of the id.
     */
    static String operationId(Method method) {
        return method.getName() + Arrays.stream(method.getParameterTypes())
            .map(Class::getTypeName)
            .collect(Collectors.joining(",", "(", ")"));
    }

    static boolean accepts(Class<?> type, Object value) {
        // Null fits only reference types. For example, accepts(int.class, 5) checks
        // Integer.isInstance(5) and is true, while accepts(int.class, null) is false.
        return value == null ? !type.isPrimitive() : BOXED.getOrDefault(type, type).isInstance(value);
    }

    static boolean isObjectMethod(Method method) {
        return switch (method.getName()) {
            // Only equals(Object) counts as an Object method, so an overload such as
            // equals(String) stays a normal operation.
            case "equals" -> Arrays.equals(method.getParameterTypes(), new Class<?>[]{Object.class});
            case "hashCode", "toString" -> method.getParameterCount() == 0;
            default -> false;
        };
    }

    private static Method selectOperation(List<Method> declarations) {
        // Keeps declarations from the most derived interfaces: a candidate is dropped when another
        // declaration's class is a strict subtype of its own.
        List<Method> effective = declarations.stream()
            .filter(candidate -> declarations.stream().noneMatch(other ->
                candidate.getDeclaringClass() != other.getDeclaringClass()
                    && candidate.getDeclaringClass().isAssignableFrom(other.getDeclaringClass())
            ))
            .toList();

        Method selected = effective.getFirst();
        // Prefers a strictly narrower return type; if two return types are equal, it prefers a
        // method declared in a public interface.
        for (Method method : effective) {
            if ((selected.getReturnType() != method.getReturnType()
                && selected.getReturnType().isAssignableFrom(method.getReturnType()))
                || (selected.getReturnType() == method.getReturnType()
                && !Modifier.isPublic(selected.getDeclaringClass().getModifiers())
                && Modifier.isPublic(method.getDeclaringClass().getModifiers()))) {
                selected = method;
            }
        }

        // Every remaining declaration must have the same generic parameter types as the selected
        // one and a return type the selected return type can be assigned to. Equal erased return
        // types must also have equal generic return types.
        for (Method method : effective) {
            if (!Arrays.equals(selected.getGenericParameterTypes(), method.getGenericParameterTypes())
                || !method.getReturnType().isAssignableFrom(selected.getReturnType())
                || (selected.getReturnType() == method.getReturnType()
                && !selected.getGenericReturnType().equals(method.getGenericReturnType()))) {
                throw new IllegalArgumentException("RPC contract must explicitly redeclare operations with ambiguous generic types");
            }
        }
        return selected;
    }

    private static void validate(Method method) {
        if (method.isDefault()
            || method.getTypeParameters().length != 0
            || !Arrays.stream(method.getGenericParameterTypes()).allMatch(MessagingRpcContract::isConcrete)
            || !isConcrete(method.getGenericReturnType())
            || CompletionStage.class.isAssignableFrom(method.getReturnType())
            || Future.class.isAssignableFrom(method.getReturnType())
            || operationId(method).length() > 1024
        ) {
            throw new IllegalArgumentException("RPC operations must be abstract, synchronous methods with concrete argument and result types");
        }
    }

    /**
     * Accepts plain classes, and parameterized, array or wildcard types built only from concrete
     * parts. Type variables fall through to false, so List<String> passes and List<T> does not.
     */
    private static boolean isConcrete(Type type) {
        if (type instanceof Class<?>) {
            return true;
        }
        if (type instanceof ParameterizedType parameterized) {
            return (parameterized.getOwnerType() == null || isConcrete(parameterized.getOwnerType()))
                && Arrays.stream(parameterized.getActualTypeArguments()).allMatch(MessagingRpcContract::isConcrete);
        }
        if (type instanceof GenericArrayType array) {
            return isConcrete(array.getGenericComponentType());
        }
        if (type instanceof WildcardType wildcard) {
            return Arrays.stream(wildcard.getUpperBounds()).allMatch(MessagingRpcContract::isConcrete)
                && Arrays.stream(wildcard.getLowerBounds()).allMatch(MessagingRpcContract::isConcrete);
        }
        return false;
    }
}
