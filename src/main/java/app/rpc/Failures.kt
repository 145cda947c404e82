package app.rpc

typealias StatusFailure = io.grpc.StatusException
typealias TaskFailure = io.grpc.StatusRuntimeException
