#!/bin/bash
# Test host for the Testee stand-in (stubs/Testee.java): (re)creates the network namespace
# "testee", joined to this machine by a veth pair (this machine 10.70.0.1, the Testee
# 10.70.0.2), and runs the stand-in inside it with the arguments given. Needs root.
set -e
ip link del dorrodex0 2>/dev/null || true
ip netns del testee 2>/dev/null || true
ip netns add testee
ip link add dorrodex0 type veth peer name dorrodex1 netns testee
ip addr add 10.70.0.1/30 dev dorrodex0
ip link set dorrodex0 up
ip -n testee addr add 10.70.0.2/30 dev dorrodex1
ip -n testee link set dorrodex1 up
exec ip netns exec testee java "$(dirname "$0")/Testee.java" "$@"
