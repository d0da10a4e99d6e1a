package wyvern.clientlib

/** Marks the classes that speak the client-server protocol. */
interface RPCConstants
