#!/usr/bin/env bash
# The test network: a network namespace that plays another device on the phone's Wi-Fi, joined to
# this machine by a veth pair. Run as root; running it again changes nothing.
# Usage: bash testnet.sh WIFI_ADDRESS PEER_ADDRESS (the phone's end here, the other device's end)
set -eu
ns=jnh-peer
ip netns list | grep -qw $ns || ip netns add $ns
ip link show jnh0 >/dev/null 2>&1 || ip link add jnh0 type veth peer name jnh1 netns $ns
ip addr replace "$1/24" dev jnh0
ip -n $ns addr replace "$2/24" dev jnh1
ip link set jnh0 up
ip -n $ns link set jnh1 up
ip -n $ns link set lo up
