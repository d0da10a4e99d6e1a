namespace java wyvern.rpc.client
